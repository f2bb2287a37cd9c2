/*
 * Maps a "data" object holding "asks" and "bids" as nested string arrays, with "ts" beside them
 * and "requestTime" at the top level. The getters return the lists as parsed, and any of them may
 * be null.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.bitget;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BTGOrderBookResponse extends BTGAPIResponseBaseObject {

    @SerializedName("data")
    private DataResponseObject data;
    @SerializedName("requestTime")
    private String requestTime;

    public DataResponseObject getData() {
        return this.data;
    }


    /* Inner Classes */

    public class DataResponseObject {

        /**
         * Each inner list is one book level kept as raw strings; its length and element order
         * follow the JSON as sent.
         */
        @SerializedName("asks")
        ArrayList<ArrayList<String>> asks;

        @SerializedName("bids")
        ArrayList<ArrayList<String>> bids;

        @SerializedName("ts")
        private String ts;

        public ArrayList<ArrayList<String>> getAsks() {
            return this.asks;
        }

        public ArrayList<ArrayList<String>> getBids() {
            return this.bids;
        }
    }
}
