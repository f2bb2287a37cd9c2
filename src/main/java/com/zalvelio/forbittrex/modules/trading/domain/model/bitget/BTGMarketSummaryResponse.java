/*
 * Parses a "data" array of ticker objects and exposes only its first element, through
 * getFirstData(). A missing or empty array yields a new blank DataResponseObject, so the method
 * itself never returns null, though every getter of that blank object does. All values are kept as
 * the raw strings Gson read, including "ts", which getTs() returns without conversion.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.bitget;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BTGMarketSummaryResponse extends BTGAPIResponseBaseObject {

    @SerializedName("data")
    private ArrayList<DataResponseObject> data;

    /**
     * Example: for data = [a] the method returns a; for data = [] it returns a fresh object whose
     * getSymbol() is null. A caller must therefore test the fields rather than the returned
     * reference.
     */
    public DataResponseObject getFirstData() {
        if ((this.data == null) || this.data.isEmpty()) {
            return new DataResponseObject();
        }
        return this.data.get(0);
    }


    public class DataResponseObject {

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

        public String getOpenUtc() {
            return this.openUtc;
        }

        public String getQuoteVolume() {
            return this.quoteVolume;
        }

        public String getSymbol() {
            return this.symbol;
        }

        /**
         * Unlike BTGLastTradesResponse.getTimestamp(), nothing is parsed to a long here, so
         * callers convert the string themselves and must handle null.
         */
        public String getTs() {
            return this.ts;
        }
    }
}
