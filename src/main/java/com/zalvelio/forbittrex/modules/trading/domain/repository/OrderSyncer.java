package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;

/**
 * Records a placed order for syncing in the same journal as TradingRepository2's synced orders,
 * with its trigger price and the slot it was placed from.
 */
public class OrderSyncer {
    static final String JOURNAL = "synced_orders";

    private final OrderJournal journal;

    private OrderSyncer(Context context) {
        this.journal = new OrderJournal(context);
    }

    public static OrderSyncer from(Context context) {
        return new OrderSyncer(context);
    }

    public void syncOrder(String orderId, String symbol, String tradingMode, String triggerPrice, String extra,
                          String quantity, String price, String index, int placementIndex) {
        journal.append(JOURNAL, OrderJournal.entry("orderId", orderId, "symbol", symbol,
                "tradingMode", tradingMode, "triggerPrice", triggerPrice, "extra", extra, "quantity", quantity,
                "price", price, "index", index, "placementIndex", String.valueOf(placementIndex)));
    }
}
