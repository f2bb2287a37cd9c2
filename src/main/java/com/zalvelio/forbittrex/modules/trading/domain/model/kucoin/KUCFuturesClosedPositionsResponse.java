/*
 * Maps a paged closed-positions reply. data holds paging counters and an items list of closed
 * positions. Each position carries ids, symbol, type, side, open and close prices and times,
 * return, realised costs, tax, fees, liquidation figures, PNL, settlement currency, leverage and
 * margin mode. No getters exist.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCFuturesClosedPositionsResponse extends KUCAPIResponseBaseObject{

    @SerializedName("data")
    private DataResponseObject data;

    public class DataResponseObject {
        /**
         * totalNum and totalPage are longs, while currentPage and pageSize are ints; each defaults
         * to 0 when absent.
         */
        @SerializedName("totalNum")
        private long totalNum;
        @SerializedName("totalPage")
        private long totalPage;
        @SerializedName("currentPage")
        private int currentPage;
        @SerializedName("pageSize")
        private int pageSize;
        /**
         * Package-private, unlike the other fields; null when the reply has no items key.
         */
        @SerializedName("items")
        ArrayList<PositionResponseObject> items;
    }

    /**
     * Every field is a string, including prices, times and amounts. Values keep their exact
     * received text, and any arithmetic needs parsing first.
     */
    public class PositionResponseObject {
        @SerializedName("closeId")
        private String closeId;
        @SerializedName("userId")
        private String userId;
        @SerializedName("symbol")
        private String symbol;
        @SerializedName("type")
        private String type;
        @SerializedName("side")
        private String side;
        @SerializedName("openPrice")
        private String openPrice;
        @SerializedName("closePrice")
        private String closePrice;
        @SerializedName("openTime")
        private String openTime;
        @SerializedName("closeTime")
        private String closeTime;
        @SerializedName("roe")
        private String roe;
        @SerializedName("realisedGrossCost")
        private String realisedGrossCost;
        @SerializedName("realisedGrossCostNew")
        private String realisedGrossCostNew;
        @SerializedName("withdrawPnl")
        private String withdrawPnl;
        @SerializedName("tax")
        private String tax;
        @SerializedName("fundingFee")
        private String fundingFee;
        @SerializedName("liquidAmount")
        private String liquidAmount;
        @SerializedName("pnl")
        private String pnl;
        @SerializedName("settleCurrency")
        private String settleCurrency;
        @SerializedName("leverage")
        private String leverage;
        @SerializedName("marginMode")
        private String marginMode;
        @SerializedName("tradeFee")
        private String tradeFee;
        @SerializedName("liquidPrice")
        private String liquidPrice;
    }
}
