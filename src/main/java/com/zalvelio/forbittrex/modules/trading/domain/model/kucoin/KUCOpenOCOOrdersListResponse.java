/*
 * Decodes a paged list of OCO orders: "data" carries page counters and an "items" array, each
 * element an OCOOrderResponseObject with id, symbol, client id, time and status but none of the
 * child orders held by the detail model.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCOpenOCOOrdersListResponse extends KUCAPIResponseBaseObject{

    @SerializedName("data")
    private DataResponseObject data;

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
         * Null when "items" is absent; an empty array gives an empty list.
         */
        @SerializedName("items")
        ArrayList<OCOOrderResponseObject> items;
    }

    public class OCOOrderResponseObject{
        @SerializedName("orderId")
        private String orderId;

        @SerializedName("symbol")
        private String symbol;

        @SerializedName("clientOid")
        private String clientOid;

        @SerializedName("orderTime")
        private String orderTime;

        @SerializedName("status")
        private String status;
    }
}
