/*
 * Gson maps the futures account answer onto the shared envelope plus a list of per-margin-coin
 * entries. Unlike the spot balance, nothing here parses or sums the amounts. Every getter returns
 * the exchange's string, or null when the key is absent, and any arithmetic is left to the caller.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.bitget;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Answer of /api/v2/mix/account/accounts: one entry per margin coin, amounts as raw strings.
 */
public class BTGFuturesBalanceResponse extends BTGAPIResponseBaseObject {

    /**
     * Null when the answer has no data key; an empty array becomes an empty list.
     */
    @SerializedName("data")
    private ArrayList<AccountInfoResponseObject> data;

    public ArrayList<AccountInfoResponseObject> getData() {
        return data;
    }

    public static class AccountInfoResponseObject {

        @SerializedName("marginCoin")
        private String marginCoin;

        @SerializedName("available")
        private String available;

        @SerializedName("locked")
        private String locked;

        @SerializedName("isolatedMargin")
        private String isolatedMargin;

        @SerializedName("crossedMargin")
        private String crossedMargin;

        @SerializedName("accountEquity")
        private String accountEquity;

        /**
         * Kept as text like the other amounts, so callers parse it themselves; null means the key
         * was missing.
         */
        @SerializedName("unrealizedPL")
        private String unrealizedPL;

        public String getMarginCoin() {
            return marginCoin;
        }

        public String getAvailable() {
            return available;
        }

        public String getLocked() {
            return locked;
        }

        public String getIsolatedMargin() {
            return isolatedMargin;
        }

        public String getCrossedMargin() {
            return crossedMargin;
        }

        public String getAccountEquity() {
            return accountEquity;
        }

        public String getUnrealizedPL() {
            return unrealizedPL;
        }
    }
}
