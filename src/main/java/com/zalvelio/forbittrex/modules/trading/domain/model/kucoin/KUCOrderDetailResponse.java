/*
 * Maps the JSON body of a single-order lookup onto Java fields through Gson. The outer object
 * holds the base response fields inherited from KUCAPIResponseBaseObject and wraps the order
 * itself in data. Each field is bound by its @SerializedName key, so renaming a Java field is
 * harmless while changing the string breaks the mapping. Keys missing from the JSON leave
 * defaults: null for strings, 0 for longs and false for booleans. Only the fields marked with
 * Lombok @Getter get a getter; the rest are filled by Gson but have no accessor.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;

public class KUCOrderDetailResponse extends KUCAPIResponseBaseObject {

    /**
     * Null when the response carries no data key, so callers must check it before reading the
     * order.
     */
    @Getter @SerializedName("data") private OrderDetailResponseObject data;

    public class OrderDetailResponseObject {
        /**
         * Lombok names this boolean's getter isActive(). The separate isActive field further down
         * has no getter, so isActive() always returns this field.
         */
        @Getter @SerializedName("active") private boolean active;
        @SerializedName("cancelAfter") private String cancelAfter;
        @Getter @SerializedName("cancelExist") private boolean cancelExist;
        @SerializedName("cancelledFunds") private String cancelledFunds;
        @SerializedName("cancelledSize") private String cancelledSize;
        @SerializedName("channel") private String channel;
        @Getter @SerializedName("clientOid") private String clientOid;
        @Getter @SerializedName("createdAt") private long createdAt;
        /**
         * Amounts, sizes and prices are kept as the text received, and converting them to numbers
         * is left to callers.
         */
        @Getter @SerializedName("dealFunds") private String dealFunds;
        @Getter @SerializedName("dealSize") private String dealSize;
        @SerializedName("fee") private String fee;
        @SerializedName("feeCurrency") private String feeCurrency;
        @Getter @SerializedName("funds") private String funds;
        @SerializedName("hidden") private boolean hidden;
        @SerializedName("iceberg") private boolean iceberg;
        @Getter @SerializedName("id") private String id;
        @SerializedName("isActive") private boolean isActive;
        @SerializedName("lastUpdatedAt") private long lastUpdatedAt;
        @SerializedName("opType") private String opType;
        @SerializedName("postOnly") private boolean postOnly;
        @Getter @SerializedName("price") private String price;
        @SerializedName("remainFunds") private String remainFunds;
        @SerializedName("remainSize") private String remainSize;
        @SerializedName("remark") private String remark;
        @Getter @SerializedName("side") private String side;
        @Getter @SerializedName("size") private String size;
        @Getter @SerializedName("status") private String status;
        @Getter @SerializedName("stop") private String stop;
        @Getter @SerializedName("stopPrice") private String stopPrice;
        @SerializedName("stopTriggered") private boolean stopTriggered;
        @SerializedName("stp") private String stp;
        @Getter @SerializedName("symbol") private String symbol;
        @SerializedName("tags") private String tags;
        @SerializedName("timeInForce") private String timeInForce;
        @SerializedName("tradeType") private String tradeType;
        @Getter @SerializedName("type") private String type;
        @SerializedName("visibleSize") private String visibleSize;
    }

}
