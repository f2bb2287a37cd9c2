/*
 * Holds a ticker reply deserialized by Gson, where @SerializedName maps each JSON key to a
 * same-named String field. Callers go through getFirstTicker, which picks element 0 of the data
 * array or supplies an empty ticker. They then read prices and the timestamp as raw strings
 * through the inner class's getters.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.bitget;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Fields declared in BTGAPIResponseBaseObject are inherited alongside the data list.
 */
public class BTGTickerResponse  extends BTGAPIResponseBaseObject
{
    @SerializedName("data")
    private ArrayList<TickerResponseObject> data;

    /**
     * Returns the first ticker only, and later entries in data are ignored. When data is null (key
     * absent or JSON null) or an empty array, a fresh TickerResponseObject is returned instead of
     * null, so a chained call such as getFirstTicker().getLastPr() does not throw. Every getter on
     * that empty object returns null, so callers still need to check each value.
     */
    public TickerResponseObject getFirstTicker()
    {
        if(data != null && !data.isEmpty())
        {
            return data.get(0);
        }

        return new TickerResponseObject();
    }

    /**
     * Every value, prices included, stays a String as sent, and parsing to numbers is left to
     * callers. Only seven of the fields have getters, and the rest are deserialized but not read
     * here.
     */
    public class TickerResponseObject
    {
        @SerializedName("open24h")
        private String open24h;

        @SerializedName("high24h")
        private String high24h;

        @SerializedName("low24h")
        private String low24h;

        @SerializedName("lastPr")
        private String lastPr;

        @SerializedName("quoteVolume")
        private String quoteVolume;

        @SerializedName("baseVolume")
        private String baseVolume;

        @SerializedName("usdtVolume")
        private String usdtVolume;

        @SerializedName("ts")
        private String ts;

        @SerializedName("bidPr")
        private String bidPr;

        @SerializedName("askPr")
        private String askPr;

        @SerializedName("bidSz")
        private String bidSz;

        @SerializedName("askSz")
        private String askSz;

        @SerializedName("openUtc")
        private String openUtc;

        @SerializedName("changeUtc24h")
        private String changeUtc24h;

        @SerializedName("change24h")
        private String change24h;

        @SerializedName("fundingRate")
        private String fundingRate;

        @SerializedName("indexPrice")
        private String indexPrice;

        @SerializedName("markPrice")
        private String markPrice;

        @SerializedName("holdingAmount")
        private String holdingAmount;

        @SerializedName("deliveryStartTime")
        private String deliveryStartTime;

        @SerializedName("deliveryTime")
        private String deliveryTime;

        @SerializedName("deliveryStatus")
        private String deliveryStatus;

        @SerializedName("symbol")
        private String symbol;

        public String getAskPr() {
            return askPr;
        }

        public String getBidPr() {
            return bidPr;
        }

        public String getFundingRate() {
            return fundingRate;
        }

        public String getIndexPrice() {
            return indexPrice;
        }

        public String getLastPr() {
            return lastPr;
        }

        public String getMarkPrice() {
            return markPrice;
        }

        public String getTs() {
            return ts;
        }
    }
}
