package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * Answer of a placed buy order: the exchange's id of the new order.
 */
public class BuyOrderResponse {
    private String orderId;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
