/*
 * Maps a balance reply whose data is a list of account entries. Each entry gives id, currency,
 * type, total balance, available amount and holds, all kept as strings.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCBalanceResponse extends KUCAPIResponseBaseObject{

    @SerializedName("data")
    private ArrayList<AccountInfoResponseObject> data;

    /**
     * Returns a raw ArrayList, so elements come back as Object and need a cast to
     * AccountInfoResponseObject; the result is null when the reply had no data key.
     */
    public ArrayList getData() {
        return data;
    }

    public class AccountInfoResponseObject{
        @SerializedName("id")
        String id;
        @SerializedName("currency")
        String currency;
        @SerializedName("type")
        String type;
        @SerializedName("balance")
        String balance;
        @SerializedName("available")
        String available;
        @SerializedName("holds")
        String  holds;

        /**
         * Amounts are returned as the exact received text; no numeric conversion happens here.
         */
        public String getAvailable() {
            return available;
        }

        public String getBalance() {
            return balance;
        }

        public String getCurrency() {
            return currency;
        }

        public String getHolds() {
            return holds;
        }
    }
}
