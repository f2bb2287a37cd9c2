/*
 * Logs one "order_tracked" analytics event for each trackOrder call. It takes its context from the
 * Application singleton, so getInstance needs no argument.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.os.Bundle;

import com.zalvelio.forbittrex.modules.main.presentation.Application;

import app.util.AnalyticsLogger;

/**
 * Sends one analytics event ("order_tracked") for each order placed through TradingRepository.
 */
public class OrderTracker {
    private static OrderTracker instance;

    public static synchronized OrderTracker getInstance() {
        if (instance == null) {
            instance = new OrderTracker();
        }
        return instance;
    }

    public void trackOrder(String orderId, String symbol, String tradingMode, String side, String orderType,
                           String price, String amount, String stopPrice, int index) {
        Bundle bundle = new Bundle();
        bundle.putString("order_id", orderId);
        bundle.putString("symbol", symbol);
        bundle.putString("mode", tradingMode);
        bundle.putString("side", side);
        bundle.putString("type", orderType);
        bundle.putString("price", price);
        bundle.putString("amount", amount);
        bundle.putString("stop_price", stopPrice);
        // The index is the only parameter stored as an int; every other field is a string.
        bundle.putInt("index", index);
        AnalyticsLogger.logEventInternal(Application.getInstance(), "order_tracked", bundle);
    }
}
