/*
 * Holds one spot balance entry per coin as raw strings mapped by Gson. It also derives a total
 * balance string from three of its amounts.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.bitget;

import com.google.gson.annotations.SerializedName;

import app.util.FormatUtils;

public class BTGWSSpotBalanceResponseItem
{
    @SerializedName("coin")
    String coin;

    @SerializedName("available")
    String available;

    @SerializedName("limitAvailable")
    String limitAvailable;

    @SerializedName("frozen")
    String frozen;

    @SerializedName("locked")
    String locked;

    @SerializedName("uTime")
    String uTime;

    public String getAvailable() {
        return available;
    }

    /**
     * Total is available plus frozen plus locked; limitAvailable is left out. For example, "1.5"
     * and "0.25" give 1.75, formatted by formatPlainValue.
     */
    public String getTotalBalance() {
        // The sum is done in double arithmetic before formatting, so decimal amounts can carry
        // binary rounding. For example, 0.1 + 0.2 is 0.30000000000000004 as a double, and how that
        // shows depends on formatPlainValue.
        return FormatUtils.formatPlainValue(FormatUtils.parseDoubleSafe(available) + FormatUtils.parseDoubleSafe(frozen) + FormatUtils.parseDoubleSafe(locked));
    }

    public String getCoin()
    {
        return coin;
    }
}
