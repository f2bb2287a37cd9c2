/*
 * Decodes a list of futures tickers: each element of the "data" array becomes a
 * TickerResponseObject holding the symbol, price, side, and best bid and ask prices and sizes, all
 * as strings.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCMarketFuturesSummariesResponse extends KUCAPIResponseBaseObject{
    @SerializedName("data")
    private ArrayList<TickerResponseObject> data;

    public class TickerResponseObject{
        @SerializedName("symbol")
        private String symbol;

        @SerializedName("side")
        private String side;

        @SerializedName("price")
        private String price;

        @SerializedName("bestBidSize")
        private String bestBidSize;

        @SerializedName("bestBidPrice")
        private String bestBidPrice;

        @SerializedName("bestAskPrice")
        private String bestAskPrice;

        @SerializedName("bestAskSize")
        private String bestAskSize;

        /**
         * ts is a string, so time comparisons need parsing first.
         */
        @SerializedName("ts")
        private String ts;
    }


}
