/*
 * Maps the futures contract list reply. data is a list with one entry per contract, each carrying
 * identity and currencies, order and price limits, margin and risk settings, fee rates, funding
 * and index symbols, status and 24-hour market figures. No getter exposes data, so the parsed
 * contracts are not readable outside this class.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCExchangeInfoFuturesResponse extends KUCAPIResponseBaseObject{

    @SerializedName("data")
    private ArrayList<InfoFuturesResponseObject> data;

    /**
     * One contract. Most limits, rates and market figures are doubles. tickSize,
     * indexPriceTickSize and expireDate stay strings as received, and firstOpenDate is a long.
     */
    public class InfoFuturesResponseObject {
        @SerializedName("symbol")
        String symbol;
        @SerializedName("rootSymbol")
        String rootSymbol;
        @SerializedName("type")
        String type;
        /**
         * A long keeps an integer value exact, where a double would round integers above 2^53.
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
         * Order and price limits are doubles. Gson leaves 0 when a key is absent, which reads the
         * same as a real zero limit.
         */
        @SerializedName("maxOrderQty")
        double maxOrderQty;
        @SerializedName("maxPrice")
        double maxPrice;
        @SerializedName("lotSize")
        double lotSize;
        @SerializedName("tickSize")
        String tickSize;
        @SerializedName("indexPriceTickSize")
        String indexPriceTickSize;
        /**
         * Price change figures are read as plain doubles with no scaling applied here.
         */
        @SerializedName("priceChgPct")
        double priceChgPct;
        @SerializedName("priceChg")
        double priceChg;
        @SerializedName("multiplier")
        double multiplier;
        /**
         * Margin and leverage settings are doubles; Gson skips a JSON null for a primitive field,
         * so the field stays 0.
         */
        @SerializedName("initialMargin")
        double initialMargin;
        @SerializedName("maintainMargin")
        double maintainMargin;
        @SerializedName("maxLeverage")
        double maxLeverage;
        @SerializedName("maxRiskLimit")
        double maxRiskLimit;
        @SerializedName("minRiskLimit")
        double minRiskLimit;
        @SerializedName("riskStep")
        double riskStep;
        /**
         * Fee rates and fixed fees are stored side by side, so a cost calculation may need both
         * the rate and the fixed part.
         */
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
         * Contract flags; each one stays false when its key is absent.
         */
        @SerializedName("isDeleverage")
        boolean isDeleverage;
        @SerializedName("isQuanto")
        boolean isQuanto;
        @SerializedName("isInverse")
        boolean isInverse;
        /**
         * Method names and funding, index and settlement symbols are kept as strings with no
         * validation.
         */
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
         * Market figures such as turnover, volume, last price and the low and high prices are
         * doubles, defaulting to 0 when missing.
         */
        @SerializedName("turnoverOf24h")
        double turnoverOf24h;
        @SerializedName("volumeOf24h")
        double volumeOf24h;
        @SerializedName("lastTradePrice")
        double lastTradePrice;
        @SerializedName("settleCurrency")
        String settleCurrency;
        @SerializedName("lowPrice")
        double lowPrice;
        @SerializedName("highPrice")
        double highPrice;
    }
}
