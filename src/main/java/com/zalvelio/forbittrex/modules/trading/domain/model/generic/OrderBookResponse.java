package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import java.util.ArrayList;

/**
 * The order book shown to the user: asks from the best price up, bids down to the best price.
 */
public class OrderBookResponse {
    private ArrayList<OrderBookItem> asks;
    private ArrayList<OrderBookItem> bids;

    public void setAsks(ArrayList<OrderBookItem> asks) {
        this.asks = asks;
    }

    public void setBids(ArrayList<OrderBookItem> bids) {
        this.bids = bids;
    }
}
