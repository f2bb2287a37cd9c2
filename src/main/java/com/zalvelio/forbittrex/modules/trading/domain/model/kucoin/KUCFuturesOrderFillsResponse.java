/*
 * Holds the list of fills returned for futures orders, one OrdersResponseObject per element of the
 * "data" array. Each fill keeps its amounts and fees as strings, and only order id, price, value
 * and size have getters for callers.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCFuturesOrderFillsResponse extends KUCAPIResponseBaseObject{
    @SerializedName("data")
    private ArrayList<OrdersResponseObject> data;

    /**
     * Returns the raw ArrayList, so elements come back as Object and callers must cast each one to
     * OrdersResponseObject; it is null if "data" was absent.
     */
    public ArrayList getData() {
        return data;
    }

    public class OrdersResponseObject{
        @SerializedName("symbol")
        private String symbol;

        @SerializedName("tradeId")
        private String tradeId;

        @SerializedName("orderId")
        private String orderId;

        @SerializedName("side")
        private String side;

        @SerializedName("liquidity")
        private String liquidity;

        @SerializedName("forceTaker")
        private boolean forceTaker;

        @SerializedName("price")
        private String price;

        /**
         * Size, price and value are strings, so summing fills means parsing each one first: "2"
         * and "3" give 5.
         */
        @SerializedName("size")
        private String size;

        @SerializedName("value")
        private String value;

        @SerializedName("feeRate")
        private String feeRate;

        @SerializedName("fixFee")
        private String fixFee;

        @SerializedName("feeCurrency")
        private String feeCurrency;

        @SerializedName("stop")
        private String stop;

        @SerializedName("fee")
        private String fee;

        @SerializedName("orderType")
        private String orderType;

        @SerializedName("tradeType")
        private String tradeType;

        @SerializedName("createdAt")
        private long createdAt;

        @SerializedName("settleCurrency")
        private String settleCurrency;

        @SerializedName("tradeTime")
        private long tradeTime;

        public String getOrderId() {
            return orderId;
        }

        public String getPrice() {
            return price;
        }

        public String getValue() {
            return value;
        }

        public String getSize() {
            return size;
        }
    }

}
