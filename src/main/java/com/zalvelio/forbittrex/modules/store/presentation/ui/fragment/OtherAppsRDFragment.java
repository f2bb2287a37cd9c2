package com.zalvelio.forbittrex.modules.store.presentation.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvelio.forbittrex.R;

import base.BaseFragment;
import presenters.ProfilePresenter;

/** Other apps page of the profile: a plain page with its title; opening it clears its badge. */
public class OtherAppsRDFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_tab_page_rd);
        ((TextView) rootView.findViewById(R.id.pageTitle)).setText(R.string.profile_tab_other_apps);
        return rootView;
    }

    /** Called when the user opens this page. */
    public void onTabSelected() {
        ProfilePresenter.markSeen(ProfilePresenter.PAGE_OTHER_APPS);
    }
}
