/*
 * Maps markPrice and indexPrice from the top level of the body as strings, with no getters.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCWSMarkPriceUpdateResponse extends KUCAPIResponseBaseObject {

    @SerializedName("markPrice") private String markPrice;
    @SerializedName("indexPrice") private String indexPrice;

}
