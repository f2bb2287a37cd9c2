package com.zalvelio.forbittrex.modules.trading.domain.model.bitget;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of a place-order call: the exchange's order id and the client id sent with it.
 */
public class BTGCreateOrderResponse extends BTGAPIResponseBaseObject {

    @SerializedName("data")
    private DataResponseObject data;

    public DataResponseObject getData() {
        return data;
    }

    public static class DataResponseObject {

        @SerializedName("orderId")
        private String orderId;

        @SerializedName("clientOid")
        private String clientOid;

        public String getOrderId() {
            return orderId;
        }

        public String getClientOid() {
            return clientOid;
        }
    }
}
