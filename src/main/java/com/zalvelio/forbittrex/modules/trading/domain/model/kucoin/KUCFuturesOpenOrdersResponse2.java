/*
 * Same paged open-orders shape as KUCFuturesOpenOrdersResponse, but its items are parsed as
 * KUCFuturesOrderDetailResponse.DataResponseObject entries instead of a local order type. Neither
 * data nor its counters and items have getters.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCFuturesOpenOrdersResponse2 extends KUCAPIResponseBaseObject {

    @SerializedName("data")
    private DataResponseObject data;

    public class DataResponseObject {
        @SerializedName("totalNum")
        private long totalNum;
        @SerializedName("totalPage")
        private long totalPage;
        @SerializedName("currentPage")
        private int currentPage;
        @SerializedName("pageSize")
        private int pageSize;
        @SerializedName("items")
        ArrayList<KUCFuturesOrderDetailResponse.DataResponseObject> items;
    }
}
