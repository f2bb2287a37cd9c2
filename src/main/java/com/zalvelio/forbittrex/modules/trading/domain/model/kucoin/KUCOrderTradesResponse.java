/*
 * Maps a paged list of order fills with the same shape as KUCOrderHistoryResponse: data holds
 * currentPage, pageSize, totalNum, totalPage and an items list of OrdersResponseObject entries.
 * Unlike that class, no field here has a getter and data is private, so the class declares no
 * accessor for any parsed value.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCOrderTradesResponse extends KUCAPIResponseBaseObject {

    @SerializedName("data")
    private KUCOrderTradesResponse.DataResponseObject data;

    public class DataResponseObject {

        @SerializedName("currentPage")
        private int currentPage;

        @SerializedName("pageSize")
        private int pageSize;

        /**
         * totalNum and totalPage are longs while the page counters are ints, and absent keys leave
         * all four at 0.
         */
        @SerializedName("totalNum")
        private long totalNum;

        @SerializedName("totalPage")
        private long totalPage;

        @SerializedName("items")
        ArrayList<KUCOrderTradesResponse.OrdersResponseObject> items;

    }

    public class OrdersResponseObject {

        @SerializedName("createdAt")
        private long createdAt;

        @SerializedName("fee")
        private String fee;

        @SerializedName("feeCurrency")
        private String feeCurrency;

        @SerializedName("feeRate")
        private String feeRate;

        @SerializedName("funds")
        private String funds;

        @SerializedName("orderId")
        private String orderId;

        @SerializedName("price")
        private String price;

        @SerializedName("side")
        private String side;

        @SerializedName("size")
        private String size;

        @SerializedName("stop")
        private String stop;

        @SerializedName("symbol")
        private String symbol;

        @SerializedName("type")
        private String type;

        @SerializedName("liquidity")
        private String liquidity;

        /**
         * A missing forceTaker reads as false, the same as an explicit false.
         */
        @SerializedName("forceTaker")
        private boolean forceTaker;

        @SerializedName("counterOrderId")
        private String counterOrderId;

        @SerializedName("tradeId")
        private String tradeId;

        @SerializedName("tradeType")
        private String tradeType;

    }

}
