/*
 * Parses a "data" object whose "orderList" array holds BTGOrderDetailResponse order objects, and
 * exposes that array through getOrders().
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.bitget;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BTGStopOrdersListResponse extends BTGAPIResponseBaseObject {

    @SerializedName("data")
    private StopOrdersDetailResponseObject data;

    /**
     * Never returns null: a missing wrapper or missing "orderList" yields a new empty list. A
     * present list is returned itself, so edits to it change this response.
     */
    public ArrayList<BTGOrderDetailResponse.OrderDetailResponseObject> getOrders() {
        if ((this.data != null) && (StopOrdersDetailResponseObject.getOrderList(this.data) != null)) {
            return StopOrdersDetailResponseObject.getOrderList(this.data);
        }
        return new ArrayList<>();
    }

    /* Inner Classes */

    public class StopOrdersDetailResponseObject {

        @SerializedName("orderList")
        private ArrayList<BTGOrderDetailResponse.OrderDetailResponseObject> orderList;

        static ArrayList<BTGOrderDetailResponse.OrderDetailResponseObject> getOrderList(StopOrdersDetailResponseObject data) {
            return data.orderList;
        }
    }
}
