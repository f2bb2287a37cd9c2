/*
 * Decodes one futures contract description from the "data" object: its symbols and currencies,
 * order limits, margin and risk settings, fee rates, contract flags, funding and index symbols,
 * and 24-hour market figures. Unlike the ticker models, its numeric fields are doubles,
 * firstOpenDate is a long and expireDate a string, so Gson converts most values during parsing.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCMarketFuturesSummaryResponse extends KUCAPIResponseBaseObject{
    @SerializedName("data")
    private InfoFuturesResponseObject data;

    public class InfoFuturesResponseObject{
        @SerializedName("symbol")
        String symbol;

        @SerializedName("rootSymbol")
        String rootSymbol;

        @SerializedName("type")
        String type;

        /**
         * firstOpenDate is a long but expireDate is a string, so the two dates can be compared
         * only after parsing expireDate.
         */
        @SerializedName("firstOpenDate")
        long firstOpenDate;

        @SerializedName("expireDate")
        String expireDate;

        @SerializedName("baseCurrency")
        String baseCurrency;

        @SerializedName("quoteCurrency")
        String quoteCurrency;

        /**
         * An absent key leaves 0.0 in any of these doubles, so a limit of 0 cannot be told apart
         * from a missing one.
         */
        @SerializedName("maxOrderQty")
        double maxOrderQty;

        @SerializedName("maxPrice")
        double maxPrice;

        @SerializedName("lotSize")
        double lotSize;

        @SerializedName("tickSize")
        double tickSize;

        @SerializedName("multiplier")
        double multiplier;

        @SerializedName("initialMargin")
        double initialMargin;

        @SerializedName("maintainMargin")
        double maintainMargin;

        @SerializedName("maxRiskLimit")
        double maxRiskLimit;

        @SerializedName("minRiskLimit")
        double minRiskLimit;

        @SerializedName("riskStep")
        double riskStep;

        @SerializedName("makerFeeRate")
        double makerFeeRate;

        @SerializedName("takerFeeRate")
        double takerFeeRate;

        @SerializedName("takerFixFee")
        double takerFixFee;

        @SerializedName("makerFixFee")
        double makerFixFee;

        @SerializedName("settlementFeeRate")
        double settlementFeeRate;

        @SerializedName("settlementFixFee")
        double settlementFixFee;

        /**
         * isDeleverage, isQuanto and isInverse default to false when missing, so a missing flag
         * reads as false.
         */
        @SerializedName("isDeleverage")
        boolean isDeleverage;

        @SerializedName("isQuanto")
        boolean isQuanto;

        @SerializedName("isInverse")
        boolean isInverse;

        @SerializedName("markMethod")
        String markMethod;

        @SerializedName("fairMethod")
        String fairMethod;

        @SerializedName("fundingBaseSymbol")
        String fundingBaseSymbol;

        @SerializedName("fundingQuoteSymbol")
        String fundingQuoteSymbol;

        @SerializedName("fundingRateSymbol")
        String fundingRateSymbol;

        @SerializedName("indexSymbol")
        String indexSymbol;

        @SerializedName("settlementSymbol")
        String settlementSymbol;

        @SerializedName("status")
        String status;

        /**
         * The 24-hour figures and price range are doubles, and decimal fractions such as 0.1
         * cannot be held exactly in a double, so sums of these values can drift.
         */
        @SerializedName("turnoverOf24h")
        double turnoverOf24h;

        @SerializedName("volumeOf24h")
        double volumeOf24h;

        @SerializedName("lastTradePrice")
        double lastTradePrice;

        @SerializedName("maxLeverage")
        double maxLeverage;

        @SerializedName("lowPrice")
        double lowPrice;

        @SerializedName("highPrice")
        double highPrice;

        @SerializedName("priceChgPct")
        double priceChgPct;

        @SerializedName("priceChg")
        double priceChg;

    }

}
