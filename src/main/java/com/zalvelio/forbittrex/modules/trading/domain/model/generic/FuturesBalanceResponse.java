/*
 * Extends the generic balance response with futures account totals: wallet balance, unrealized
 * profit, initial margin, position initial margin, margin balance and maintenance margin, each
 * with a setter and a getter. Gson reads these six from JSON keys of the same names, together with
 * the inherited balances list.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import com.google.gson.annotations.SerializedName;

public class FuturesBalanceResponse extends GenericBalanceResponse {
    @SerializedName("totalWalletBalance")
    double totalWalletBalance;
    @SerializedName("totalUnrealizedProfit")
    double totalUnrealizedProfit;
    @SerializedName("totalInitialMargin")
    double totalInitialMargin;
    @SerializedName("totalPositionInitialMargin")
    double totalPositionInitialMargin;
    @SerializedName("totalMarginBalance")
    double totalMarginBalance;
    @SerializedName("totalMaintMargin")
    double totalMaintMargin;
    /**
     * These carry no annotation, so Gson still maps them by field name; with no accessors here,
     * they are reachable only from code in this package.
     */
    double totalPositionSize;
    double freeCollateral;
    double collateral;

    public void setTotalWalletBalance(double totalWalletBalance) {
        this.totalWalletBalance = totalWalletBalance;
    }
    public void setTotalUnrealizedProfit(double totalUnrealizedProfit) {
        this.totalUnrealizedProfit = totalUnrealizedProfit;
    }
    public void setTotalInitialMargin(double totalInitialMargin) {
        this.totalInitialMargin = totalInitialMargin;
    }
    public void setTotalPositionInitialMargin(double totalPositionInitialMargin) {
        this.totalPositionInitialMargin = totalPositionInitialMargin;
    }
    public void setTotalMarginBalance(double totalMarginBalance) {
        this.totalMarginBalance = totalMarginBalance;
    }
    public void setTotalMaintMargin(double totalMaintMargin) {
        this.totalMaintMargin = totalMaintMargin;
    }

    public double getTotalWalletBalance() {
        return totalWalletBalance;
    }

    public double getTotalUnrealizedProfit() {
        return totalUnrealizedProfit;
    }

    public double getTotalInitialMargin() {
        return totalInitialMargin;
    }

    public double getTotalPositionInitialMargin() {
        return totalPositionInitialMargin;
    }

    public double getTotalMarginBalance() {
        return totalMarginBalance;
    }

    public double getTotalMaintMargin() {
        return totalMaintMargin;
    }

    /**
     * Written through their setters only; without an annotation, Gson maps them by their own
     * names.
     */
    double availableBtc;
    String btcPriceDecimalValue;

    public void setAvailableBtc(double availableBtc) {
        this.availableBtc = availableBtc;
    }

    public void setBtcPriceDecimalValue(String btcPriceDecimalValue) {
        this.btcPriceDecimalValue = btcPriceDecimalValue;
    }
}
