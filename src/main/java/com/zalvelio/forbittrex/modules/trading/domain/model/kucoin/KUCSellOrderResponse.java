/*
 * Maps the reply to a sell-order request and exposes only data.orderId; data is null if the reply
 * has no data key.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;

public class KUCSellOrderResponse extends KUCAPIResponseBaseObject {

    @Getter
    @SerializedName("data")
    private KUCSellOrderResponse.DataResponseObject data;

    public class DataResponseObject {
        @Getter
        @SerializedName("orderId")
        private String orderId;
    }

}
