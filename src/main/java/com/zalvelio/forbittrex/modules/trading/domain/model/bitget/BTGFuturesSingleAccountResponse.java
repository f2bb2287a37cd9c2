/*
 * Maps a JSON response whose "data" member is a single object of account margin figures onto Java
 * objects through Gson, adding to the fields inherited from BTGAPIResponseBaseObject. Gson fills
 * the private fields reflectively by the keys named in @SerializedName. Each value is kept as the
 * raw JSON text in a String, or left null when its key is absent. Callers reach the figures
 * through getData() and then the inner object's getters, with no conversion or validation in
 * between.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.bitget;

import com.google.gson.annotations.SerializedName;

public class BTGFuturesSingleAccountResponse extends BTGAPIResponseBaseObject {

    /**
     * Null when the response has no "data" member, so callers of getData() must check before
     * dereferencing.
     */
    @SerializedName("data")
    private DataResponseObject data;

    public DataResponseObject getData() {
        return this.data;
    }


    /* Inner Classes */
    public class DataResponseObject {

        @SerializedName("marginCoin")
        private String marginCoin;
        @SerializedName("locked")
        private String locked;
        @SerializedName("available")
        private String available;
        @SerializedName("crossedMaxAvailable")
        private String crossedMaxAvailable;
        @SerializedName("isolatedMaxAvailable")
        private String isolatedMaxAvailable;
        @SerializedName("maxTransferOut")
        private String maxTransferOut;
        @SerializedName("accountEquity")
        private String accountEquity;
        @SerializedName("usdtEquity")
        private String usdtEquity;
        @SerializedName("btcEquity")
        private String btcEquity;
        @SerializedName("crossedRiskRate")
        private String crossedRiskRate;
        @SerializedName("crossedMarginLeverage")
        private String crossedMarginLeverage;
        @SerializedName("isolatedLongLever")
        private String isolatedLongLever;
        @SerializedName("isolatedShortLever")
        private String isolatedShortLever;
        @SerializedName("marginMode")
        private String marginMode;

        @SerializedName("posMode")
        private String posMode;

        @SerializedName("unrealizedPL")
        private String unrealizedPL;

        @SerializedName("coupon")
        private String coupon;

        @SerializedName("crossedUnrealizedPL")
        private String crossedUnrealizedPL;

        @SerializedName("isolatedUnrealizedPL")
        private String isolatedUnrealizedPL;

        @SerializedName("assetMode")
        private String assetMode;

        /**
         * Returned exactly as parsed: turning it into a number is left to the caller, and a
         * missing key yields null.
         */
        public String getCrossedMarginLeverage() {
            return this.crossedMarginLeverage;
        }

        public String getIsolatedLongLever() {
            return this.isolatedLongLever;
        }

        public String getIsolatedShortLever() {
            return this.isolatedShortLever;
        }

        public String getMarginMode() {
            return this.marginMode;
        }

        public String getPosMode() {
            return this.posMode;
        }
    }
}
