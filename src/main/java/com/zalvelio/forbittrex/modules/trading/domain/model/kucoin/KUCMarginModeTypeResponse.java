/*
 * Decodes the "data" object into a symbol and a margin mode, both kept as plain strings.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCMarginModeTypeResponse extends KUCAPIResponseBaseObject{
    @SerializedName("data")
    private DataResponseObject data;

    public class DataResponseObject{
        @SerializedName("symbol")
        String symbol;

        @SerializedName("marginMode")
        String marginMode;
    }


}
