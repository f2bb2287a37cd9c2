/*
 * Maps a futures account overview reply. Its data is a single object, not a list, holding equity,
 * unrealised PNL, margin figures, frozen funds, available balance and currency. getData returns
 * that object, which exposes equity, available balance and currency.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCFuturesBalanceResponse extends KUCAPIResponseBaseObject{

    @SerializedName("data")
    private AccountInfoResponseObject data;

    public class AccountInfoResponseObject{
        /**
         * Amounts are doubles here, unlike the string amounts of the spot balance types; a missing
         * key leaves 0.
         */
        @SerializedName("accountEquity")
        double accountEquity;
        @SerializedName("unrealisedPNL")
        double unrealisedPNL;
        @SerializedName("marginBalance")
        double marginBalance;
        @SerializedName("positionMargin")
        double positionMargin;
        @SerializedName("orderMargin")
        double orderMargin;
        @SerializedName("frozenFunds")
        double frozenFunds;
        @SerializedName("availableBalance")
        double availableBalance;
        @SerializedName("currency")
        String currency;

        public double getAccountEquity() {return accountEquity;}
        public double getAvailableBalance() {return availableBalance;}
        public String getCurrency() {return currency;}
    }

    /**
     * Null when the reply had no data key, so check it before calling the getters.
     */
    public AccountInfoResponseObject getData() {
        return data;
    }
}
