/*
 * Represents one position entry as Gson parses it. It does not extend BTGAPIResponseBaseObject and
 * serves as the element type of the "data" list in BTGFuturesSinglePositionResponse. Fields keep
 * the raw JSON strings, and four methods turn some of them into booleans, either by comparing with
 * fixed text or through FormatUtils.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.bitget;

import com.google.gson.annotations.SerializedName;

import app.util.FormatUtils;

public class BTGPositionDetailResponse {

    @SerializedName("marginCoin")
    private String marginCoin;
    @SerializedName("symbol")
    private String symbol;
    @SerializedName("holdSide")
    private String holdSide;
    @SerializedName("openDelegateSize")
    private String openDelegateSize;
    @SerializedName("marginSize")
    private String marginSize;
    @SerializedName("available")
    private String available;
    @SerializedName("locked")
    private String locked;
    @SerializedName("total")
    private String total;
    @SerializedName("leverage")
    private String leverage;
    @SerializedName("achievedProfits")
    private String achievedProfits;
    @SerializedName("openPriceAvg")
    private String openPriceAvg;
    @SerializedName("marginMode")
    private String marginMode;
    @SerializedName("posMode")
    private String posMode;
    @SerializedName("unrealizedPL")
    private String unrealizedPL;
    @SerializedName("liquidationPrice")
    private String liquidationPrice;
    @SerializedName("keepMarginRate")
    private String keepMarginRate;
    @SerializedName("marginRatio")
    private String marginRatio;
    @SerializedName("breakEvenPrice")
    private String breakEvenPrice;
    @SerializedName("totalFee")
    private String totalFee;
    @SerializedName("deductedFee")
    private String deductedFee;
    @SerializedName("markPrice")
    private String markPrice;
    @SerializedName("assetMode")
    private String assetMode;
    @SerializedName("autoMargin")
    private String autoMargin;
    @SerializedName("cTime")
    private String cTime;
    @SerializedName("uTime")
    private String uTime;

    public String getAchievedProfits() {
        return this.achievedProfits;
    }

    public String getAutoMargin() {
        return this.autoMargin;
    }

    public String getHoldSide() {
        return this.holdSide;
    }

    public String getLeverage() {
        return this.leverage;
    }

    public String getLiquidationPrice() {
        return this.liquidationPrice;
    }

    public String getMarginMode() {
        return this.marginMode;
    }

    public String getMarginSize() {
        return this.marginSize;
    }

    public String getMarginRatio() {
        return this.marginRatio;
    }

    public String getMarkPrice() {
        return this.markPrice;
    }

    public String getOpenPriceAvg() {
        return this.openPriceAvg;
    }

    public String getPosMode() {
        return this.posMode;
    }

    public String getSymbol() {
        return this.symbol;
    }

    public String getTotal() {
        return this.total;
    }

    public String getUnrealizedPL() {
        return this.unrealizedPL;
    }

    /**
     * The literal is the receiver, so a null posMode gives false rather than an exception.
     * Matching ignores case, so "HEDGE_MODE" is also true.
     */
    public boolean isHedgeMode() {
        return "hedge_mode".equalsIgnoreCase(this.posMode);
    }

    /**
     * Follows the same pattern: true only for "isolated" in any letter case, while null or any
     * other mode, such as "crossed", gives false.
     */
    public boolean isIsolated() {
        return "isolated".equalsIgnoreCase(this.marginMode);
    }

    /**
     * "LONG" and "long" both give true; "short", null or any other text gives false, so a missing
     * side is treated as not long.
     */
    public boolean isLong() {
        return "long".equalsIgnoreCase(this.holdSide);
    }

    /**
     * True whenever FormatUtils.isZeroValue does not judge total to be zero. That helper alone
     * decides what counts as zero and how null or non-numeric text is treated.
     */
    public boolean hasTotal() {
        return !FormatUtils.isZeroValue(this.total);
    }
}
