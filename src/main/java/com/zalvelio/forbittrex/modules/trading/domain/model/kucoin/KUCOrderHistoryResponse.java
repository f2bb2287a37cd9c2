/*
 * Maps a paged order-history response. Its data object carries paging counters and an items list
 * of OrdersResponseObject entries, one per record. Getters expose only the items list and, within
 * each entry, the time, id, price, side, size, symbol and type. The paging counters and fee fields
 * are filled by Gson but have no getter.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import lombok.Getter;

public class KUCOrderHistoryResponse extends KUCAPIResponseBaseObject {

    @Getter
    @SerializedName("data")
    private KUCOrderHistoryResponse.DataResponseObject data;

    public class DataResponseObject {

        @SerializedName("currentPage")
        private int currentPage;

        @SerializedName("pageSize")
        private int pageSize;

        @SerializedName("totalNum")
        private long totalNum;

        @SerializedName("totalPage")
        private long totalPage;

        /**
         * Package-private, and null when the JSON has no items key; an empty JSON array gives an
         * empty list instead.
         */
        @Getter @SerializedName("items")
        ArrayList<KUCOrderHistoryResponse.OrdersResponseObject> items;

    }

    public class OrdersResponseObject {

        /**
         * A missing createdAt leaves 0 rather than null, since the field is a primitive long.
         */
        @Getter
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

        @Getter
        @SerializedName("orderId")
        private String orderId;

        @Getter
        @SerializedName("price")
        private String price;

        @Getter
        @SerializedName("side")
        private String side;

        /**
         * Size and price stay as the text received.
         */
        @Getter
        @SerializedName("size")
        private String size;

        @SerializedName("stop")
        private String stop;

        @Getter
        @SerializedName("symbol")
        private String symbol;

        @Getter
        @SerializedName("type")
        private String type;

        @SerializedName("liquidity")
        private String liquidity;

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
