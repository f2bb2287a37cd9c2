/*
 * Maps a reply for one futures position. Its data is a single object, not a list, with the same
 * fields as a KUCFuturesOpenPositionsResponse entry: id and symbol, risk settings, timestamps,
 * quantities, costs, mark values, margin parts, PNL, prices, currency, margin mode and side. No
 * getters exist.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCFuturesOpenPositionsResponse2 extends KUCAPIResponseBaseObject{

    @SerializedName("data")
    private DataResponseObject data;

    /**
     * Numbers are doubles, timestamps longs, flags booleans, and currency, mode, side and leverage
     * strings.
     */
    public class DataResponseObject{
        @SerializedName("id")
        private String id;
        @SerializedName("symbol")
        private String symbol;
        @SerializedName("autoDeposit")
        private boolean autoDeposit;
        /**
         * Margin requirement, risk limit and leverage figures are doubles; Gson skips a JSON null
         * for a primitive field, so the field stays 0.
         */
        @SerializedName("maintMarginReq")
        private double maintMarginReq;
        @SerializedName("riskLimit")
        private double riskLimit;
        @SerializedName("realLeverage")
        private double realLeverage;
        @SerializedName("crossMode")
        private boolean crossMode;
        @SerializedName("delevPercentage")
        private double delevPercentage;
        /**
         * Longs keep timestamp integers exact, where a double would lose digits above 2^53.
         */
        @SerializedName("openingTimestamp")
        private long openingTimestamp;
        @SerializedName("currentTimestamp")
        private long currentTimestamp;
        /**
         * Quantities and costs are doubles, so money totals built from them carry floating-point
         * rounding.
         */
        @SerializedName("currentQty")
        private double currentQty;
        @SerializedName("currentCost")
        private double currentCost;
        @SerializedName("currentComm")
        private double currentComm;
        @SerializedName("unrealisedCost")
        private double unrealisedCost;
        @SerializedName("realisedGrossCost")
        private double realisedGrossCost;
        @SerializedName("realisedCost")
        private double realisedCost;
        /**
         * The boolean flags stay false when their keys are missing.
         */
        @SerializedName("isOpen")
        private boolean isOpen;
        @SerializedName("markPrice")
        private double markPrice;
        @SerializedName("markValue")
        private double markValue;
        @SerializedName("posCost")
        private double posCost;
        @SerializedName("posCross")
        private double posCross;
        @SerializedName("posInit")
        private double posInit;
        @SerializedName("posComm")
        private double posComm;
        @SerializedName("posLoss")
        private double posLoss;
        @SerializedName("posMargin")
        private double posMargin;
        @SerializedName("posMaint")
        private double posMaint;
        /**
         * Margin, PNL and percentage figures are read as sent, with no scaling here.
         */
        @SerializedName("maintMargin")
        private double maintMargin;
        @SerializedName("realisedGrossPnl")
        private double realisedGrossPnl;
        @SerializedName("realisedPnl")
        private double realisedPnl;
        @SerializedName("unrealisedPnl")
        private double unrealisedPnl;
        @SerializedName("unrealisedPnlPcnt")
        private double unrealisedPnlPcnt;
        @SerializedName("unrealisedRoePcnt")
        private double unrealisedRoePcnt;
        @SerializedName("avgEntryPrice")
        private double avgEntryPrice;
        @SerializedName("liquidationPrice")
        private double liquidationPrice;
        @SerializedName("bankruptPrice")
        private double bankruptPrice;
        @SerializedName("settleCurrency")
        private String settleCurrency;
        @SerializedName("isInverse")
        private boolean isInverse;
        @SerializedName("marginMode")
        private String marginMode;
        @SerializedName("positionSide")
        private String positionSide;
        /**
         * leverage stays a string, while realLeverage is a double, so the two must be parsed
         * before comparing them.
         */
        @SerializedName("leverage")
        private String leverage;

    }
}
