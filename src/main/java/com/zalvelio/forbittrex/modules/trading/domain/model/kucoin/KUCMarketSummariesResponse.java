/*
 * Decodes a snapshot of all spot tickers: "data" holds a "ticker" array, and each element becomes
 * a TickerResponseObject. Every ticker value, including prices, rates, volumes and coefficients,
 * is kept as a string, so callers parse before computing.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCMarketSummariesResponse extends KUCAPIResponseBaseObject{
    @SerializedName("data")
    private DataResponseObject data;

    /**
     * Only the "ticker" key is bound; Gson skips any other keys inside "data".
     */
    public class DataResponseObject{
        @SerializedName("ticker")
        ArrayList<TickerResponseObject> ticker;
    }

    public class TickerResponseObject{
        @SerializedName("symbol")
        private String symbol;

        @SerializedName("symbolName")
        private String symbolName;

        @SerializedName("buy")
        private String buy;

        @SerializedName("sell")
        private String sell;

        /**
         * changeRate and changePrice come as separate strings, so neither is derived from the
         * other here.
         */
        @SerializedName("changeRate")
        private String changeRate;

        @SerializedName("changePrice")
        private String changePrice;

        @SerializedName("high")
        private String high;

        @SerializedName("low")
        private String low;

        @SerializedName("vol")
        private String vol;

        @SerializedName("volValue")
        private String volValue;

        @SerializedName("last")
        private String last;

        @SerializedName("averagePrice")
        private String averagePrice;

        @SerializedName("takerFeeRate")
        private String takerFeeRate;

        @SerializedName("makerFeeRate")
        private String makerFeeRate;

        @SerializedName("takerCoefficient")
        private String takerCoefficient;

        @SerializedName("makerCoefficient")
        private String makerCoefficient;
    }


}
