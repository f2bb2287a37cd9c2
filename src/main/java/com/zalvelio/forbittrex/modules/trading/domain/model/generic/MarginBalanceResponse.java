/*
 * Extends the generic balance response with margin-account figures: a debt ratio, a margin level,
 * BTC totals for assets, liabilities and net assets, and fiat values for the liability and net
 * totals. Gson fills the four annotated fields from JSON keys of the same name.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import com.google.gson.annotations.SerializedName;

public class MarginBalanceResponse extends GenericBalanceResponse {

    double debtRatio;
    @SerializedName("marginLevel")
    double marginLevel;

    @SerializedName("totalAssetOfBtc")
    double totalAssetOfBtc;

    @SerializedName("totalLiabilityOfBtc")
    double totalLiabilityOfBtc;

    @SerializedName("totalNetAssetOfBtc")
    double totalNetAssetOfBtc;

    double totalLiabilityOfBtcFiat;

    double totalNetAssetOfBtcFiat;

    public void setDebtRatio(double debtRatio) {
        this.debtRatio = debtRatio;
    }

    public void setTotalAssetOfBtc(double totalAssetOfBtc) {
        this.totalAssetOfBtc = totalAssetOfBtc;
    }

    public void setTotalLiabilityOfBtcFiat(double totalLiabilityOfBtcFiat) {
        this.totalLiabilityOfBtcFiat = totalLiabilityOfBtcFiat;
    }

    public void setTotalNetAssetOfBtcFiat(double totalNetAssetOfBtcFiat) {
        this.totalNetAssetOfBtcFiat = totalNetAssetOfBtcFiat;
    }

    // getters

    public double getDebtRatio() {
        return debtRatio;
    }

    public double getTotalAssetOfBtc() {
        return totalAssetOfBtc;
    }

    public double getTotalLiabilityOfBtc() {
        return totalLiabilityOfBtc;
    }

    public double getTotalNetAssetOfBtc() {
        return totalNetAssetOfBtc;
    }

}
