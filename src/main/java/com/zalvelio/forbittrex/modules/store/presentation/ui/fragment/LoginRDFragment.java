package com.zalvelio.forbittrex.modules.store.presentation.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvelio.forbittrex.R;
import base.BaseFragment;

/** Sign-in form shown over the profile while no account is signed in: a plain page with its title. */
public class LoginRDFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_tab_page_rd);
        ((TextView) rootView.findViewById(R.id.pageTitle)).setText(R.string.profile_login_title);
        return rootView;
    }
}
