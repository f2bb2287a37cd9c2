package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;

/**
 * The order history kept on the device: each entry is one order the app placed, keyed by the id
 * the caller chose (the exchange order id or a strategy id).
 */
public class OrderRecordStore {
    static final String JOURNAL = "order_history";
    private static OrderRecordStore instance;

    private final OrderJournal journal;

    private OrderRecordStore(Context context) {
        this.journal = new OrderJournal(context);
    }

    public static synchronized OrderRecordStore getInstance(Context context) {
        if (instance == null) {
            instance = new OrderRecordStore(context);
        }
        return instance;
    }

    public void saveOrder(String orderId, String symbol, String productType, String side, String orderType,
                          String marginCoin, String marginMode, String reference, int positionIndex) {
        journal.append(JOURNAL, OrderJournal.entry("orderId", orderId, "symbol", symbol, "productType", productType,
                "side", side, "orderType", orderType, "marginCoin", marginCoin, "marginMode", marginMode,
                "reference", reference, "index", String.valueOf(positionIndex)));
    }
}
