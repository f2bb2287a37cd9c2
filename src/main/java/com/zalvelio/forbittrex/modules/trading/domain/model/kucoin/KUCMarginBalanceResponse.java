/*
 * Decodes a margin account snapshot: "data" holds a debt ratio and an "accounts" array, each
 * element one currency's balances. Callers go through getData() and getAccounts(), then cast each
 * element to AccountInfoResponseObject and parse its string amounts.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCMarginBalanceResponse extends KUCAPIResponseBaseObject{
    @SerializedName("data")
    private DataResponseObject data;

    public DataResponseObject getData() {
        return data;
    }

    public class DataResponseObject{
        @SerializedName("debtRatio")
        String debtRatio;

        @SerializedName("accounts")
        ArrayList<AccountInfoResponseObject> accounts;

        /**
         * Raw list, so elements arrive as Object; null if "accounts" was absent.
         */
        public ArrayList getAccounts() {
            return accounts;
        }

        public String getDebtRatio() {
            return debtRatio;
        }
    }

    /**
     * Every amount is a string, so arithmetic needs parsing first; maxBorrowSize is bound by Gson
     * but has no getter.
     */
    public class AccountInfoResponseObject{
        @SerializedName("currency")
        String currency;

        @SerializedName("liability")
        String liability;

        @SerializedName("maxBorrowSize")
        String maxBorrowSize;

        @SerializedName("totalBalance")
        String totalBalance;

        @SerializedName("availableBalance")
        String availableBalance;

        @SerializedName("holdBalance")
        String holdBalance;

        public String getAvailableBalance() {
            return availableBalance;
        }

        public String getCurrency() {
            return currency;
        }

        public String getHoldBalance() {
            return holdBalance;
        }

        public String getLiability() {
            return liability;
        }

        public String getTotalBalance() {
            return totalBalance;
        }
    }
}
