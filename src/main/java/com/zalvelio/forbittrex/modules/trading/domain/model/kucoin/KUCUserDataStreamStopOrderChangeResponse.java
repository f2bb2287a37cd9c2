/*
 * Maps a stop-order change event from the top level of the body. It carries the stop condition
 * fields stop and stopPrice next to the order's own orderPrice and orderType. All values,
 * including createdAt and ts, are strings without getters.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCUserDataStreamStopOrderChangeResponse extends KUCAPIResponseBaseObject {

    @SerializedName("orderId") String orderId;
    @SerializedName("symbol") String symbol;
    @SerializedName("side") String side;
    @SerializedName("orderPrice") String orderPrice;
    @SerializedName("orderType") String orderType;
    @SerializedName("stopPrice") String stopPrice;
    @SerializedName("stop") String stop;
    @SerializedName("type") String type;
    @SerializedName("ts") String ts;
    @SerializedName("createdAt") String createdAt;

    @SerializedName("size") String size;
    @SerializedName("matchPrice") String matchPrice;
    @SerializedName("funds") String funds;
    @SerializedName("tradeType") String tradeType;
}
