/*
 * Maps the spot symbol list reply. data is a list with one entry per trading pair, holding its
 * symbol and name, base and quote currencies, market, size limits, increments, price limit rate,
 * margin and trading flags, and fee currency. No getter exposes data.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCExchangeInfoResponse extends KUCAPIResponseBaseObject{

    @SerializedName("data")
    private ArrayList<InfoResponseObject> data;

    /**
     * Only the two flags are booleans; every other field keeps the received text.
     */
    public class InfoResponseObject{

        @SerializedName("symbol")
        String symbol;

        @SerializedName("name")
        String name;

        @SerializedName("baseCurrency")
        String baseCurrency;

        @SerializedName("quoteCurrency")
        String quoteCurrency;

        @SerializedName("market")
        String market;

        /**
         * Size limits and increments stay strings, so their decimal text is never rounded by a
         * conversion to double.
         */
        @SerializedName("baseMinSize")
        String baseMinSize;

        @SerializedName("quoteMinSize")
        String quoteMinSize;

        @SerializedName("baseMaxSize")
        String baseMaxSize;

        @SerializedName("quoteMaxSize")
        String quoteMaxSize;

        @SerializedName("baseIncrement")
        String baseIncrement;

        @SerializedName("quoteIncrement")
        String quoteIncrement;

        @SerializedName("priceIncrement")
        String priceIncrement;

        @SerializedName("priceLimitRate")
        String priceLimitRate;

        /**
         * Both flags default to false when the key is absent.
         */
        @SerializedName("isMarginEnabled")
        boolean isMarginEnabled;

        @SerializedName("enableTrading")
        boolean enableTrading;

        @SerializedName("feeCurrency")
        String feeCurrency;
    }
}
