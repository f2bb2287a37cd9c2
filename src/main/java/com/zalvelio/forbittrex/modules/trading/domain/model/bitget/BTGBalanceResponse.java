/*
 * Gson fills the shared envelope with a list of per-coin entries. Each entry keeps the exchange's
 * amount strings as they were sent, and only getTotal turns them into a number, summing them with
 * BigDecimal so no binary rounding enters the result.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.bitget;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Answer of /api/v2/spot/account/assets: one entry per coin, amounts as raw strings.
 */
public class BTGBalanceResponse extends BTGAPIResponseBaseObject {

    /**
     * Stays null when the answer carries no data key, so callers must null-check it before
     * iterating.
     */
    @SerializedName("data")
    private ArrayList<AccountInfoResponseObject> data;

    public ArrayList<AccountInfoResponseObject> getData() {
        return data;
    }

    public static class AccountInfoResponseObject {

        @SerializedName("coin")
        private String coin;

        @SerializedName("available")
        private String available;

        @SerializedName("frozen")
        private String frozen;

        @SerializedName("locked")
        private String locked;

        public String getCoin() {
            return coin;
        }

        public String getAvailable() {
            return available;
        }

        public String getLocked() {
            return locked;
        }

        /**
         * The whole holding of the coin: available plus frozen plus locked. A missing or
         * unreadable amount counts as zero.
         */
        public String getTotal() {
            // Example: available "1.5", frozen null and locked "0.25" give 1.5 + 0 + 0.25,
            // returned as "1.75". toPlainString keeps very small or very large sums out of
            // exponent notation.
            return amountOf(available).add(amountOf(frozen)).add(amountOf(locked)).toPlainString();
        }

        private static BigDecimal amountOf(String value) {
            if (value == null || value.isEmpty()) {
                return BigDecimal.ZERO;
            }
            try {
                return new BigDecimal(value);
            } catch (NumberFormatException e) {
                return BigDecimal.ZERO;
            }
        }
    }
}
