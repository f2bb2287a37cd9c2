package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;

/**
 * Writes a placed buy order to the order history kept on the device (the same history
 * OrderRecordStore writes closing orders to).
 */
public class OrderRecorder {
    private static OrderRecorder instance;

    private final OrderJournal journal;

    private OrderRecorder(Context context) {
        this.journal = new OrderJournal(context);
    }

    public static synchronized OrderRecorder getInstance(Context context) {
        if (instance == null) {
            instance = new OrderRecorder(context);
        }
        return instance;
    }

    public void recordOrder(String orderId, String symbol, String marketId, String side, String marginMode,
                            String quantity, String price, String tag, int index) {
        journal.append(OrderRecordStore.JOURNAL, OrderJournal.entry("orderId", orderId, "symbol", symbol,
                "marketId", marketId, "side", side, "marginMode", marginMode, "quantity", quantity, "price", price,
                "tag", tag, "index", String.valueOf(index)));
    }
}
