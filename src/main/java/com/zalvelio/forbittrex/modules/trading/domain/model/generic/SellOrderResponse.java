package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * Answer of a placed sell order: the exchange's id of the new order.
 */
public class SellOrderResponse {
    private String orderId;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
