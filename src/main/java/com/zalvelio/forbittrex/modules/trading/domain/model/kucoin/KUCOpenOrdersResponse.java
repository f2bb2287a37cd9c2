/*
 * Decodes a paged list of open orders, reusing KUCOrderDetailResponse.OrderDetailResponseObject as
 * the item type, so a field change there alters how each item here is read.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCOpenOrdersResponse extends KUCAPIResponseBaseObject{
    @SerializedName("data")
    private DataResponseObject data;

    public DataResponseObject getData() {
        return data;
    }

    public class DataResponseObject{
        @SerializedName("currentPage")
        private int currentPage;

        @SerializedName("pageSize")
        private int pageSize;

        @SerializedName("totalNum")
        private long totalNum;

        @SerializedName("totalPage")
        private long totalPage;

        @SerializedName("items")
        ArrayList<KUCOrderDetailResponse.OrderDetailResponseObject> items;

        /**
         * Raw list; callers cast each element to that order detail type.
         */
        public ArrayList getItems() {
            return items;
        }
    }
}
