/*
 * Maps a symbol reply whose data object, typed MarkPriceResponseObject, holds symbol, value,
 * indexPrice, fundingFeeRate and nextFundingRateTime, all as strings. Neither data nor its fields
 * have getters.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCSymbolInfoResponse extends KUCAPIResponseBaseObject {

    @SerializedName("data") private MarkPriceResponseObject data;

    public class MarkPriceResponseObject {
        @SerializedName("symbol") private String symbol;
        @SerializedName("value") private String value;
        @SerializedName("indexPrice") private String indexPrice;
        @SerializedName("fundingFeeRate") private String fundingFeeRate;
        @SerializedName("nextFundingRateTime") private String nextFundingRateTime;
    }

}
