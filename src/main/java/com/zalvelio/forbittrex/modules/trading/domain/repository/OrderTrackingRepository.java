package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;

/**
 * Follows what happens to the orders the app placed after they were sent: a cancelled order is
 * recorded in the order journal under the id it was placed with.
 */
public class OrderTrackingRepository {
    static final String CANCELLED_JOURNAL = "cancelled_orders";
    private static OrderTrackingRepository instance;

    private final OrderJournal journal;

    private OrderTrackingRepository(Context context) {
        this.journal = new OrderJournal(context);
    }

    public static synchronized OrderTrackingRepository getInstance(Context context) {
        if (instance == null) {
            instance = new OrderTrackingRepository(context);
        }
        return instance;
    }

    public void onOrderCancelled(String orderId) {
        journal.append(CANCELLED_JOURNAL, OrderJournal.entry("orderId", orderId));
    }
}
