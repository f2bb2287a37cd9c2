/*
 * Maps a cross-margin leverage reply, keeping the symbol and the leverage under data as strings;
 * data has no getter.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCCrossMarginLeverageResponse extends KUCAPIResponseBaseObject{

    @SerializedName("data")
    private DataResponseObject data;

    public class DataResponseObject{
        @SerializedName("symbol")
        String symbol;
        @SerializedName("leverage")
        String leverage;
    }
}
