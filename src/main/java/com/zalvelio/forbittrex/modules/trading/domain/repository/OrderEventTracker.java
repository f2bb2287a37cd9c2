/*
 * Logs one "order_placed" analytics event each time trackOrder is called. All of the order's
 * details are sent as string parameters. A single shared instance keeps the application context
 * that the logging uses.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;
import android.os.Bundle;

import app.util.AnalyticsLogger;

/**
 * Sends one analytics event ("order_placed") for each order the app placed.
 */
public class OrderEventTracker {
    private static OrderEventTracker instance;

    private final Context context;

    private OrderEventTracker(Context context) {
        // Keeps the application context, not the caller's, since the instance lives as long as the
        // process.
        this.context = context.getApplicationContext();
    }

    /**
     * The context from the first call is the one kept for all later events.
     */
    public static synchronized OrderEventTracker getInstance(Context context) {
        if (instance == null) {
            instance = new OrderEventTracker(context);
        }
        return instance;
    }

    public void trackOrder(String tradingMarket, String market, String symbol, String quantity, String price,
                           String side, String clientOrderId, String tradingMode) {
        Bundle bundle = new Bundle();
        bundle.putString("trading_market", tradingMarket);
        bundle.putString("market", market);
        bundle.putString("symbol", symbol);
        bundle.putString("quantity", quantity);
        bundle.putString("price", price);
        bundle.putString("side", side);
        bundle.putString("client_order_id", clientOrderId);
        bundle.putString("mode", tradingMode);
        AnalyticsLogger.logEventInternal(context, "order_placed", bundle);
    }
}
