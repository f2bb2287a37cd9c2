/*
 * Shows the signals providers page: onCreateView inflates the shared tab-page layout, keeps its
 * title view and sets the title through refreshSignalsProviders, which other code may call again
 * later.
 */
package com.zalvelio.forbittrex.modules.markets.presentation.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvelio.forbittrex.R;

import base.BaseFragment;

/** Signals providers page: a plain page with its title. */
public class SignalsProvidersRDFragment extends BaseFragment {

    /**
     * Left null until onCreateView runs.
     */
    private TextView titleView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_tab_page_rd);
        titleView = rootView.findViewById(R.id.pageTitle);
        // Must come after titleView is assigned, or the first display would show no title.
        refreshSignalsProviders();
        return rootView;
    }

    /** Shows the page's content again. */
    public void refreshSignalsProviders() {
        // An early call, before the view exists, does nothing.
        if (titleView != null) {
            titleView.setText(R.string.nav_signals_providers);
        }
    }
}
