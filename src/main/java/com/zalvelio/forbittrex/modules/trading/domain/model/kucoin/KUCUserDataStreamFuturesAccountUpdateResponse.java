/*
 * Maps a futures account update read from the top level of the body, with no data wrapper. Every
 * field, including timestamp and version, is a package-private string without a getter, so numeric
 * parsing falls to whatever reads them.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCUserDataStreamFuturesAccountUpdateResponse extends KUCAPIResponseBaseObject {
    @SerializedName("availableBalance") String availableBalance;

    @SerializedName("currency") String currency;
    @SerializedName("equity") String equity;
    /**
     * Isolated and cross figures are separate fields, so one update can carry both sets side by
     * side.
     */
    @SerializedName("isolatedFundingFeeMargin") String isolatedFundingFeeMargin;
    @SerializedName("isolatedOrderMargin") String isolatedOrderMargin;
    @SerializedName("isolatedPosMargin") String isolatedPosMargin;
    @SerializedName("isolatedUnPnl") String isolatedUnPnl;
    @SerializedName("maxWithdrawAmount") String maxWithdrawAmount;
    @SerializedName("timestamp") String timestamp;
    @SerializedName("totalCrossMargin") String totalCrossMargin;
    @SerializedName("version") String version;
    @SerializedName("walletBalance") String walletBalance;
    @SerializedName("holdBalance") String holdBalance;
    @SerializedName("crossOrderMargin") String crossOrderMargin;
    @SerializedName("crossPosMargin") String crossPosMargin;
    @SerializedName("crossUnPnl") String crossUnPnl;
}
