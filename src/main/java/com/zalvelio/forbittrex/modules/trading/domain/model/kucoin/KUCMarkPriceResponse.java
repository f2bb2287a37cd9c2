/*
 * Decodes a symbol's mark price from "data": value and indexPrice arrive as strings beside the
 * symbol, so callers parse them before comparing or computing a spread.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCMarkPriceResponse extends KUCAPIResponseBaseObject{
    @SerializedName("data")
    private MarkPriceResponseObject data;

    public class MarkPriceResponseObject{
        @SerializedName("symbol")
        private String symbol;

        @SerializedName("value")
        private String value;

        @SerializedName("indexPrice")
        private String indexPrice;
    }

}
