/*
 * Decodes a paged futures order history: the outer "data" object carries page counters and an
 * "items" array, and each item becomes an OrdersResponseObject. Callers go from the response to
 * getData(), then getItems(), then cast each element, since the list is returned raw. The item
 * type is declared at the outer level and has the same field set as the fills model.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCFuturesOrderHistoryResponse extends KUCAPIResponseBaseObject{

    @SerializedName("data")
    private DataResponseObject data;

    public DataResponseObject getData() {
        return data;
    }

    /**
     * currentPage and pageSize are ints while totalNum and totalPage are longs; no getter exposes
     * these counters.
     */
    public class DataResponseObject{
        @SerializedName("currentPage")
        private int currentPage;

        @SerializedName("pageSize")
        private int pageSize;

        @SerializedName("totalNum")
        private long totalNum;

        @SerializedName("totalPage")
        private long totalPage;

        /**
         * Package-private rather than private, unlike the counters beside it; Gson still maps it
         * through the "items" key.
         */
        @SerializedName("items")
        ArrayList<OrdersResponseObject> items;

        /**
         * Raw list: each element must be cast to OrdersResponseObject, and a missing "items" key
         * yields null rather than an empty list.
         */
        public ArrayList getItems() {
            return items;
        }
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

        /**
         * createdAt and tradeTime are longs, while price and size stay strings for callers to
         * parse.
         */
        @SerializedName("createdAt")
        private long createdAt;

        @SerializedName("settleCurrency")
        private String settleCurrency;

        @SerializedName("tradeTime")
        private long tradeTime;

        public long getCreatedAt() {
            return createdAt;
        }

        public String getOrderId() {
            return orderId;
        }

        public String getOrderType() {
            return orderType;
        }

        public String getPrice() {
            return price;
        }

        public String getSide() {
            return side;
        }

        public String getSize() {
            return size;
        }

        public String getSymbol() {
            return symbol;
        }
    }

}
