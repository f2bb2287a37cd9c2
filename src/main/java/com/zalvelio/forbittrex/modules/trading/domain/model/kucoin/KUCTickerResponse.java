/*
 * Maps a ticker reply whose data object holds price and size, the best bid and ask with their
 * sizes, and sequence, time, ts and symbol, each as a string. bestAsk and bestAskPrice, like
 * bestBid and bestBidPrice, are bound to separate fields, so whichever key is absent leaves its
 * own field null.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCTickerResponse extends KUCAPIResponseBaseObject {
    @SerializedName("data") private TickerResponseObject data;
    public class TickerResponseObject {
        @SerializedName("sequence") private String sequence;
        @SerializedName("bestAsk") private String bestAsk;
        @SerializedName("bestAskSize") private String bestAskSize;
        @SerializedName("bestBid") private String bestBid;
        @SerializedName("bestBidSize") private String bestBidSize;
        @SerializedName("price") private String price;
        @SerializedName("size") private String size;
        @SerializedName("time") private String time;
        @SerializedName("bestAskPrice") private String bestAskPrice;
        @SerializedName("bestBidPrice") private String bestBidPrice;
        @SerializedName("ts") private String ts;
        @SerializedName("symbol") private String symbol;
    }
}
