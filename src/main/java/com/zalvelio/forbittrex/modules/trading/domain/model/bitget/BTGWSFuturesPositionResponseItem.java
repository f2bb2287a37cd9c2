/*
 * Holds one futures position update, with every JSON value a String mapped by Gson's
 * @SerializedName. Getters expose the raw price, size, leverage and profit strings for callers to
 * parse. isCrossedMargin and isLong turn the marginMode and holdSide text into booleans. Fields
 * such as posId, available, frozen and breakEvenPrice are deserialized but have no getter here.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.bitget;

import com.google.gson.annotations.SerializedName;

public class BTGWSFuturesPositionResponseItem
{
    @SerializedName("posId")
    String posId;

    @SerializedName("instId")
    String instId;

    @SerializedName("marginCoin")
    String marginCoin;

    @SerializedName("marginSize")
    String marginSize;

    @SerializedName("marginMode")
    String marginMode;

    @SerializedName("holdSide")
    String holdSide;

    @SerializedName("posMode")
    String posMode;

    @SerializedName("total")
    String total;

    @SerializedName("available")
    String available;

    @SerializedName("frozen")
    String frozen;

    @SerializedName("openPriceAvg")
    String openPriceAvg;

    @SerializedName("leverage")
    String leverage;

    @SerializedName("achievedProfits")
    String achievedProfits;

    @SerializedName("unrealizedPL")
    String unrealizedPL;

    @SerializedName("unrealizedPLR")
    String unrealizedPLR;

    @SerializedName("liquidationPrice")
    String liquidationPrice;

    @SerializedName("keepMarginRate")
    String keepMarginRate;

    @SerializedName("marginRate")
    String marginRate;

    @SerializedName("breakEvenPrice")
    String breakEvenPrice;

    @SerializedName("totalFee")
    String totalFee;

    @SerializedName("deductedFee")
    String deductedFee;

    @SerializedName("markPrice")
    String markPrice;

    @SerializedName("autoMargin")
    String autoMargin;

    @SerializedName("cTime")
    String cTime;

    @SerializedName("uTime")
    String uTime;

    public String getInstId() {
        return instId;
    }

    public String getLeverage() {
        return leverage;
    }

    public String getLiquidationPrice() {
        return liquidationPrice;
    }

    public String getMarginSize() {
        return marginSize;
    }

    public String getMarkPrice() {
        return markPrice;
    }

    public String getOpenPriceAvg() {
        return openPriceAvg;
    }

    public String getTotal() {
        return total;
    }

    public String getUnrealizedPL() {
        return unrealizedPL;
    }

    /**
     * Case-insensitive match against "crossed", so "CROSSED" gives true. Any other mode text, or a
     * null marginMode, gives false, because equalsIgnoreCase is called on the constant.
     */
    public boolean isCrossedMargin() {
        return "crossed".equalsIgnoreCase(marginMode);
    }

    /**
     * Same pattern for holdSide: only "long" in any case gives true. "short", an unknown side and
     * null all read as not long, so this method alone cannot tell a short position from a missing
     * side.
     */
    public boolean isLong() {
        return "long".equalsIgnoreCase(holdSide);
    }
}
