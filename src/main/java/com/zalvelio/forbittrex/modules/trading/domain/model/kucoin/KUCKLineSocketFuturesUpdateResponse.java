/*
 * Models a futures candle socket message: a symbol, a time and a candle as position-indexed
 * strings. The Expose marks matter only if Gson excludes unannotated fields.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCKLineSocketFuturesUpdateResponse {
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
