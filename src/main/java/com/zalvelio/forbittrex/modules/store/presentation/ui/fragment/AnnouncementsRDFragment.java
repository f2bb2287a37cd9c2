package com.zalvelio.forbittrex.modules.store.presentation.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvelio.forbittrex.R;

import base.BaseFragment;
import presenters.ProfilePresenter;

/** Announcements page of the profile: its title, and the offer to enter the data for announcements when the presenter allows it; opening it clears its badge. */
public class AnnouncementsRDFragment extends BaseFragment {

    public static final String SHOW_ENTER_ANNOUNCEMENTS_DATA = "show_enter_announcements_data";

    public static AnnouncementsRDFragment newInstance(boolean show) {
        AnnouncementsRDFragment fragment = new AnnouncementsRDFragment();
        Bundle args = new Bundle();
        args.putBoolean(SHOW_ENTER_ANNOUNCEMENTS_DATA, show);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_tab_page_rd);
        ((TextView) rootView.findViewById(R.id.pageTitle)).setText(R.string.profile_tab_announcements);
        if (getArguments() != null && getArguments().getBoolean(SHOW_ENTER_ANNOUNCEMENTS_DATA)) {
            TextView detail = rootView.findViewById(R.id.pageDetail);
            detail.setText(R.string.profile_announcements_enter_data);
            detail.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    /** Called when the user opens this page. */
    public void onTabSelected() {
        ProfilePresenter.markSeen(ProfilePresenter.PAGE_ANNOUNCEMENTS);
    }
}
