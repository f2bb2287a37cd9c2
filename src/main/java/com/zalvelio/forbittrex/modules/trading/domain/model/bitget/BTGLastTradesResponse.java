/*
 * Maps a "data" array of trade entries onto LastTradesResponseObject items. Each item keeps the
 * raw strings and adds derived reads: getTimestamp() turns "ts" into a long through FormatUtils,
 * and isBuy() classifies the "side" text.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.bitget;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import app.util.FormatUtils;

public class BTGLastTradesResponse extends BTGAPIResponseBaseObject {

    @SerializedName("data")
    private ArrayList<LastTradesResponseObject> data;

    public ArrayList<LastTradesResponseObject> getData() {
        return this.data;
    }


    /* Inner Classes */
    public class LastTradesResponseObject {

        @SerializedName("tradeId")
        private String tradeId;
        @SerializedName("side")
        private String side;
        @SerializedName("price")
        private String price;
        @SerializedName("size")
        private String size;
        @SerializedName("ts")
        private String ts;
        @SerializedName("symbol")
        private String symbol;

        /**
         * Returns 0L when FormatUtils.isNotEmpty rejects ts; otherwise it parses ts with
         * parseLongSafe and passes the result through normalizeTimestampMillis.
         */
        public long getTimestamp() {
            if (FormatUtils.isNotEmpty(this.ts)) {
                return FormatUtils.normalizeTimestampMillis(FormatUtils.parseLongSafe(this.ts));
            }
            return 0L;
        }

        public String getPrice() {
            return this.price;
        }

        public String getSize() {
            return this.size;
        }

        public String getSymbol() {
            return this.symbol;
        }

        public boolean isBuy() {
            // The match ignores case, so "BUY" and "buy" both give true; null or any other side,
            // such as "sell", gives false.
            return (this.side != null) && this.side.equalsIgnoreCase("buy");
        }

        public void setSymbol(String symbol) {
            this.symbol = symbol;
        }
    }
}
