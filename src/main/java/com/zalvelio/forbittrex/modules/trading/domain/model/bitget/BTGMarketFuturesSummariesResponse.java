/*
 * Maps a "data" array of ticker objects onto TickerResponseObject items via Gson. Each field is
 * kept as the String Gson reads from its key: numeric JSON values arrive as their text, and any
 * key the payload omits leaves its field null. getData() returns the parsed list itself, so any
 * change a caller makes to it is seen by every later reader of this response.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.bitget;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BTGMarketFuturesSummariesResponse extends BTGAPIResponseBaseObject {

    /**
     * Null when the payload has no "data" member; an empty JSON array gives an empty list instead.
     */
    @SerializedName("data")
    private ArrayList<TickerResponseObject> data;

    public ArrayList<TickerResponseObject> getData() {
        return this.data;
    }


    /**
     * Each instance of this non-static inner class belongs to an enclosing response object. Its
     * getters hand back the stored strings without parsing or rounding.
     */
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
        /**
         * Here and on every field, Gson matches the JSON key in the annotation, not the Java field
         * name. Renaming the field is therefore harmless, while changing the annotation value
         * stops that field from being filled.
         */
        @SerializedName("openUtc")
        private String openUtc;
        @SerializedName("changeUtc24h")
        private String changeUtc24h;
        @SerializedName("indexPrice")
        private String indexPrice;
        @SerializedName("fundingRate")
        private String fundingRate;
        @SerializedName("holdingAmount")
        private String holdingAmount;
        @SerializedName("open24h")
        private String open24h;
        @SerializedName("markPrice")
        private String markPrice;
        @SerializedName("deliveryStartTime")
        private String deliveryStartTime;
        @SerializedName("deliveryTime")
        private String deliveryTime;
        @SerializedName("deliveryStatus")
        private String deliveryStatus;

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

        public String getOpen24h() {
            return this.open24h;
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
    }
}
