/*
 * Maps one order-update message received over a socket. The envelope fields type, topic, userId,
 * channelType and subject sit beside a data object describing the order change, and of these only
 * data and type have getters. Gson binds the outer type and the inner data.type to separate
 * fields. getType() on the response therefore returns the message's own type, while
 * getData().getType() returns the value inside data.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;

public class KUCOrderSocketUpdateResponse extends KUCAPIResponseBaseObject {

    @Getter @SerializedName("data") private DataResponseObject data;
    @Getter @SerializedName("type") private String type;
    @SerializedName("topic") private String topic;
    @SerializedName("userId") private String userId;
    @SerializedName("channelType") private String channelType;
    @SerializedName("subject") private String subject;

    public class DataResponseObject {
        @Getter @SerializedName("orderId") private String orderId;
        @Getter @SerializedName("symbol") private String symbol;
        @Getter @SerializedName("type") private String type;
        @SerializedName("status") private String status;
        @SerializedName("matchSize") private String matchSize;
        @Getter @SerializedName("matchPrice") private String matchPrice;
        @Getter @SerializedName("orderType") private String orderType;
        @Getter @SerializedName("side") private String side;
        @Getter @SerializedName("price") private String price;
        @Getter @SerializedName("size") private String size;
        @SerializedName("remainSize") private String remainSize;
        @Getter @SerializedName("filledSize") private String filledSize;
        @Getter @SerializedName("clientOid") private String clientOid;
        /**
         * The three time fields are primitive longs, so an absent key reads as 0 and cannot be
         * told apart from a real zero.
         */
        @Getter @SerializedName("orderTime") private long orderTime;
        @Getter @SerializedName("ts") private long ts;
        @Getter @SerializedName("createdAt") private long createdAt;
        @SerializedName("liquidity") private String liquidity;
        @Getter @SerializedName("orderPrice") private String orderPrice;
        @Getter @SerializedName("stopPrice") private String stopPrice;
        @Getter @SerializedName("stop") private String stop;
    }

}
