/*
 * Reads symbol and price from the top level of the body. @Expose affects them only in a Gson
 * instance set to skip unannotated fields.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class KUCSymbolPriceResponse extends KUCAPIResponseBaseObject {

    @Expose @SerializedName("symbol") String symbol;
    @Expose @SerializedName("price") String price;

}
