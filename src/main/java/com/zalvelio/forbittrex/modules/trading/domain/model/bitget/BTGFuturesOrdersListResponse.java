/*
 * Wraps a page of futures orders in the shared envelope. The entries reuse the detail response's
 * order object, so list code and detail code read orders the same way.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.bitget;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Answer of the futures order lists (orders-pending, orders-history): a page of orders.
 */
public class BTGFuturesOrdersListResponse extends BTGAPIResponseBaseObject {

    @SerializedName("data")
    private DataResponseObject data;

    public DataResponseObject getData() {
        return data;
    }

    public static class DataResponseObject {

        /**
         * An absent key leaves this null rather than empty.
         */
        @SerializedName("entrustedList")
        private ArrayList<BTGFuturesOrderDetailResponse.OrderDetailResponseObject> orderList;

        public ArrayList<BTGFuturesOrderDetailResponse.OrderDetailResponseObject> getOrderList() {
            return orderList;
        }
    }
}
