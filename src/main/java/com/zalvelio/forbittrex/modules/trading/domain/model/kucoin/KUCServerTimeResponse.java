/*
 * Maps a server-time reply whose data is a single value kept as a string.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;

public class KUCServerTimeResponse extends KUCAPIResponseBaseObject {
    @Getter
    @SerializedName("data")
    private String data;
}
