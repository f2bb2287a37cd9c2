package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;

/**
 * The log of the sell orders the app placed, kept on the device in the order journal.
 */
public class OrderLogger {
    static final String JOURNAL = "order_log";

    private final OrderJournal journal;

    private OrderLogger(Context context) {
        this.journal = new OrderJournal(context);
    }

    public static OrderLogger from(Context context) {
        return new OrderLogger(context);
    }

    public void logOrder(String market, String orderKey, String symbol, String quantity, String price, String side,
                         String orderId, String tradingMode) {
        journal.append(JOURNAL, OrderJournal.entry("market", market, "orderKey", orderKey, "symbol", symbol,
                "quantity", quantity, "price", price, "side", side, "orderId", orderId, "tradingMode", tradingMode));
    }
}
