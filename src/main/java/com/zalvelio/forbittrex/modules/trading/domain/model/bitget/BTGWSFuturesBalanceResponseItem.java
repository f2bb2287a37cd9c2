package com.zalvelio.forbittrex.modules.trading.domain.model.bitget;

import com.google.gson.annotations.SerializedName;

/**
 * Futures balance update as raw strings. The margin coin, available and frozen amounts have
 * getters; the other fields are read only from within this package.
 */
public class BTGWSFuturesBalanceResponseItem
{
    @SerializedName("marginCoin")
    String marginCoin;

    @SerializedName("frozen")
    String frozen;

    @SerializedName("available")
    String available;

    @SerializedName("maxOpenPosAvailable")
    String maxOpenPosAvailable;

    @SerializedName("maxTransferOut")
    String maxTransferOut;

    @SerializedName("equity")
    String equity;

    @SerializedName("usdtEquity")
    String usdtEquity;

    @SerializedName("crossedRiskRate")
    String crossedRiskRate;

    @SerializedName("unrealizedPL")
    String unrealizedPL;

    public String getMarginCoin() {
        return marginCoin;
    }

    public String getAvailable() {
        return available;
    }

    public String getFrozen() {
        return frozen;
    }
}
