/*
 * Decodes recent trades: each element of the "data" array becomes a LastTradesResponseObject whose
 * values are all strings. Callers read getData(), cast each raw element, then parse price and
 * size.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCLastTradesResponse extends KUCAPIResponseBaseObject{
    @SerializedName("data")
    private ArrayList<LastTradesResponseObject> data;

    /**
     * Raw list; null when "data" is missing.
     */
    public ArrayList getData() {
        return data;
    }

    public class LastTradesResponseObject{
        @SerializedName("sequence")
        private String sequence;

        @SerializedName("side")
        private String side;

        @SerializedName("size")
        private String size;

        @SerializedName("price")
        private String price;

        /**
         * Both time and ts are strings, so ordering trades by them needs numeric parsing; compared
         * as text, "9" sorts after "10".
         */
        @SerializedName("time")
        private String time;

        @SerializedName("ts")
        private String ts;

        public String getPrice() {
            return price;
        }

        public String getSide() {
            return side;
        }

        public String getSize() {
            return size;
        }

        public String getTime() {
            return time;
        }

        public String getTs() {
            return ts;
        }
    }
}
