/*
 * Shows the trading bots page: onCreateView inflates the shared tab-page layout, keeps its title
 * view and sets the title through refreshTradingBots, which can be called again afterwards.
 */
package com.zalvelio.forbittrex.modules.bots.presentation.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvelio.forbittrex.R;

import base.BaseFragment;

/** Trading bots page: a plain page with its title. */
public class TradingBotRDV2Fragment extends BaseFragment {

    /**
     * Null until onCreateView assigns it.
     */
    private TextView titleView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_tab_page_rd);
        titleView = rootView.findViewById(R.id.pageTitle);
        // Runs after titleView is set, so the title appears on first display.
        refreshTradingBots();
        return rootView;
    }

    /** Shows the page's content again. */
    public void refreshTradingBots() {
        // Without a created view this returns without updating anything.
        if (titleView != null) {
            titleView.setText(R.string.nav_trading_bots);
        }
    }
}
