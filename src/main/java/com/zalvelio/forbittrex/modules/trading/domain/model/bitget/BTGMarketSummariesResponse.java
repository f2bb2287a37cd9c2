/*
 * Maps a "data" array of ticker objects onto TickerResponseObject items via Gson, keeping each
 * value as the raw String read from its @SerializedName key. Compared with the futures ticker
 * classes, each entry here carries an "open" key with getOpen() instead of keys such as
 * indexPrice, fundingRate and markPrice. getData() returns the list as parsed, or null if "data"
 * is absent.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.bitget;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BTGMarketSummariesResponse extends BTGAPIResponseBaseObject {

    @SerializedName("data")
    private ArrayList<TickerResponseObject> data;

    /**
     * No copy is made: the caller receives the list Gson built, so sorting or filtering it in
     * place changes what later getData() calls see.
     */
    public ArrayList<TickerResponseObject> getData() {
        return this.data;
    }


    public class TickerResponseObject {

        @SerializedName("symbol")
        private String symbol;
        @SerializedName("lastPr")
        private String lastPr;
        @SerializedName("askPr")
        private String askPr;
        @SerializedName("bidPr")
        private String bidPr;
        @SerializedName("bidSz")
        private String bidSz;
        @SerializedName("askSz")
        private String askSz;
        @SerializedName("high24h")
        private String high24h;
        @SerializedName("low24h")
        private String low24h;
        @SerializedName("ts")
        private String ts;
        @SerializedName("change24h")
        private String change24h;
        @SerializedName("baseVolume")
        private String baseVolume;
        @SerializedName("quoteVolume")
        private String quoteVolume;
        @SerializedName("usdtVolume")
        private String usdtVolume;
        @SerializedName("openUtc")
        private String openUtc;
        @SerializedName("changeUtc24h")
        private String changeUtc24h;
        /**
         * Filled only from the "open" key; if that key is absent the field stays null, and
         * getOpen() passes the null through.
         */
        @SerializedName("open")
        private String open;

        public String getAskPr() {
            return this.askPr;
        }

        public String getBaseVolume() {
            return this.baseVolume;
        }

        public String getBidPr() {
            return this.bidPr;
        }

        public String getChange24h() {
            return this.change24h;
        }

        public String getChangeUtc24h() {
            return this.changeUtc24h;
        }

        public String getHigh24h() {
            return this.high24h;
        }

        public String getLastPr() {
            return this.lastPr;
        }

        public String getLow24h() {
            return this.low24h;
        }

        public String getOpen() {
            return this.open;
        }

        public String getQuoteVolume() {
            return this.quoteVolume;
        }

        public String getSymbol() {
            return this.symbol;
        }
    }
}
