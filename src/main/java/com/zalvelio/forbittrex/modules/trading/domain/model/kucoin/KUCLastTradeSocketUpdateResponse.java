/*
 * Carries the symbol and latest traded price from a socket message, with the price kept as a
 * string for callers to parse.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class KUCLastTradeSocketUpdateResponse {
    @SerializedName("symbol")
    @Expose
    String symbol;

    @SerializedName("price")
    @Expose
    String price;

}
