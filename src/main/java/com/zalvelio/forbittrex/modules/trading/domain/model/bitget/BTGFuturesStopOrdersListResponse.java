/*
 * Parses a response whose "data" object wraps an "entrustedList" array of
 * BTGFuturesOrderDetailResponse order objects, and exposes that array through getOrders(), which
 * never returns null.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.bitget;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BTGFuturesStopOrdersListResponse extends BTGAPIResponseBaseObject {

    @SerializedName("data")
    private StopOrdersDetailResponseObject data;

    /**
     * Returns the parsed list itself when both the wrapper and the list exist, otherwise a new
     * empty list, so a missing "data" or "entrustedList" reads as zero orders.
     */
    public ArrayList<BTGFuturesOrderDetailResponse.OrderDetailResponseObject> getOrders() {
        if ((this.data != null) && (StopOrdersDetailResponseObject.getOrderList(this.data) != null)) {
            return StopOrdersDetailResponseObject.getOrderList(this.data);
        }
        return new ArrayList<>();
    }

    /* Inner Classes */

    public class StopOrdersDetailResponseObject {

        @SerializedName("entrustedList")
        private ArrayList<BTGFuturesOrderDetailResponse.OrderDetailResponseObject> orderList;

        static ArrayList<BTGFuturesOrderDetailResponse.OrderDetailResponseObject> getOrderList(StopOrdersDetailResponseObject data) {
            return data.orderList;
        }
    }
}
