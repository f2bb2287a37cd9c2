/*
 * Models a candle socket message with the same three fields as the futures variant: symbol, time
 * and candle values as strings read by position.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCKLineSocketUpdateResponse {
    @SerializedName("symbol")
    @Expose
    String symbol;

    @SerializedName("candles")
    @Expose
    ArrayList<String> candles;

    @SerializedName("time")
    @Expose
    String time;
}
