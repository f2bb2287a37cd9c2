/*
 * Decodes an incremental order book message: "data" carries a starting sequence, a "change" string
 * and a "changes" object whose asks and bids are lists of string lists. Callers read getData(),
 * then getChanges(), casting each raw level list.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCOrderBookUpdateResponse extends KUCAPIResponseBaseObject{
    @SerializedName("data")
    private DataResponseObject data;

    public DataResponseObject getData() {
        return data;
    }

    public class DataResponseObject{
        /**
         * Null when "changes" is missing, so callers of getChanges() check it before reading asks
         * or bids.
         */
        @SerializedName("changes")
        private ChangesObject changes;

        @SerializedName("sequenceStart")
        private long sequenceStart;

        @SerializedName("change")
        private String change;

        public String getChange() {
            return change;
        }

        public ChangesObject getChanges() {
            return changes;
        }

        public long getSequenceStart() {
            return sequenceStart;
        }
    }

    public class ChangesObject{
        @SerializedName("asks")
        private ArrayList<ArrayList<String>> asks;

        @SerializedName("bids")
        private ArrayList<ArrayList<String>> bids;

        public ArrayList getAsks() {
            return asks;
        }

        public ArrayList getBids() {
            return bids;
        }
    }

}
