package com.zalvelio.forbittrex.modules.store.presentation.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvelio.forbittrex.R;

import base.BaseFragment;
import presenters.ProfilePresenter;

/** Surveys page of the profile: its title, and the offer to take part in new surveys when the presenter allows it; opening it clears its badge. */
public class SurveysRDFragment extends BaseFragment {

    public static final String SHOW_ENTER_NEW_SURVEYS_OPTION = "show_enter_new_surveys_option";

    public static SurveysRDFragment newInstance(boolean show) {
        SurveysRDFragment fragment = new SurveysRDFragment();
        Bundle args = new Bundle();
        args.putBoolean(SHOW_ENTER_NEW_SURVEYS_OPTION, show);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_tab_page_rd);
        ((TextView) rootView.findViewById(R.id.pageTitle)).setText(R.string.profile_tab_surveys);
        if (getArguments() != null && getArguments().getBoolean(SHOW_ENTER_NEW_SURVEYS_OPTION)) {
            TextView detail = rootView.findViewById(R.id.pageDetail);
            detail.setText(R.string.profile_surveys_enter_new);
            detail.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    /** Called when the user opens this page. */
    public void onTabSelected() {
        ProfilePresenter.markSeen(ProfilePresenter.PAGE_SURVEYS);
    }
}
