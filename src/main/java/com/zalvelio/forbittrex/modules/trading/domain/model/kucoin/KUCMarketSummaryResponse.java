/*
 * Decodes one spot ticker from "data": the same price, change, volume, fee and coefficient fields
 * as each entry of the multi-ticker model, plus time and without symbolName, all kept as strings.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCMarketSummaryResponse extends KUCAPIResponseBaseObject{
    @SerializedName("data")
    private DataResponseObject data;

    public class DataResponseObject{
        /**
         * time is a string here, so ordering snapshots requires parsing it to a number first.
         */
        @SerializedName("time")
        private String time;

        @SerializedName("symbol")
        private String symbol;

        @SerializedName("buy")
        private String buy;

        @SerializedName("sell")
        private String sell;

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

        /**
         * Fee rates and coefficients arrive as strings and must be parsed before use in any
         * arithmetic.
         */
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
