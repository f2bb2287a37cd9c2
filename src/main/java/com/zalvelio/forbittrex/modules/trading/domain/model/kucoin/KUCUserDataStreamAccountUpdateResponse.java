/*
 * Maps a balance update read as strings from the top level of the body: a currency with its
 * available, hold and total amounts.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCUserDataStreamAccountUpdateResponse extends KUCAPIResponseBaseObject {
    @SerializedName("available") String available;
    @SerializedName("currency") String currency;
    @SerializedName("hold") String hold;
    @SerializedName("total") String total;

}
