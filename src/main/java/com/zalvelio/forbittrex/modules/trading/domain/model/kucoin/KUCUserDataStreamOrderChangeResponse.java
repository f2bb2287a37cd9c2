/*
 * Maps an order change event read from the top level of the body, with identity and state fields
 * first and then match, fee and funds fields. All values are strings, including the times
 * orderTime and ts. No numeric conversion happens at parse time, and an absent key leaves its
 * field null.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCUserDataStreamOrderChangeResponse extends KUCAPIResponseBaseObject {

    @SerializedName("symbol") String symbol;
    @SerializedName("orderType") String orderType;
    @SerializedName("side") String side;
    @SerializedName("orderId") String orderId;
    @SerializedName("type") String type;
    @SerializedName("orderTime") String orderTime;
    @SerializedName("size") String size;
    @SerializedName("filledSize") String filledSize;
    @SerializedName("price") String price;
    @SerializedName("clientOid") String clientOid;
    @SerializedName("remainSize") String remainSize;
    @SerializedName("status") String status;
    @SerializedName("ts") String ts;

    /**
     * Each of these is bound only when its key appears in the event; otherwise it stays null.
     */
    @SerializedName("liquidity") String liquidity;
    @SerializedName("matchPrice") String matchPrice;
    @SerializedName("matchSize") String matchSize;
    @SerializedName("tradeId") String tradeId;
    @SerializedName("remainFunds") String remainFunds;
    @SerializedName("feeType") String feeType;
    @SerializedName("pt") String pt;
    @SerializedName("canceledSize") String canceledSize;
    @SerializedName("funds") String funds;
    @SerializedName("originSize") String originSize;

}
