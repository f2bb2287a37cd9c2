/*
 * Decodes an order book snapshot: "data" holds a sequence number, and bids and asks as lists of
 * string lists, one inner list per book level.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCOrderBookResponse extends KUCAPIResponseBaseObject{
    @SerializedName("data")
    private DataResponseObject data;

    public DataResponseObject getData() {
        return data;
    }

    public class DataResponseObject{
        /**
         * Kept as a long so large sequence numbers parse without the rounding a double would add.
         */
        @SerializedName("sequence")
        private long sequence;

        @SerializedName("bids")
        ArrayList<ArrayList<String>> bids;

        @SerializedName("asks")
        ArrayList<ArrayList<String>> asks;

        public ArrayList getAsks() {
            return asks;
        }

        public ArrayList getBids() {
            return bids;
        }

        public long getSequence() {
            return sequence;
        }
    }

}
