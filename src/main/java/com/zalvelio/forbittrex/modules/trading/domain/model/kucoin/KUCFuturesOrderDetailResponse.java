/*
 * Maps the JSON body of a single futures order lookup onto Java fields through Gson's
 * SerializedName bindings. The outer class holds the decoded payload under "data", and the inner
 * DataResponseObject carries the order's identity, pricing, sizing, flags and timestamps, which
 * callers read through its getters. Nothing here validates or converts values beyond Gson's own
 * type mapping, so callers read the fields as they arrive after parsing.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCFuturesOrderDetailResponse extends KUCAPIResponseBaseObject{

    /**
     * Left null when the body has no "data" key, so callers of getData() need a null check before
     * reading order fields.
     */
    @SerializedName("data")
    private DataResponseObject data;

    public DataResponseObject getData() {
        return data;
    }

    /**
     * Mixes types: price, value and filledValue stay strings for callers to parse, while size,
     * filledSize and leverage are doubles and the three timestamps are longs.
     */
    public class DataResponseObject{
        @SerializedName("id")
        private String id;

        @SerializedName("symbol")
        private String symbol;

        @SerializedName("type")
        private String type;

        @SerializedName("side")
        private String side;

        @SerializedName("price")
        private String price;

        /**
         * An absent key leaves 0.0 here, which cannot be told apart from an order whose size
         * really is zero.
         */
        @SerializedName("size")
        private double size;

        @SerializedName("value")
        private String value;

        @SerializedName("stp")
        private String stp;

        @SerializedName("stop")
        private String stop;

        @SerializedName("stopPriceType")
        private String stopPriceType;

        /**
         * Booleans default to false when the key is missing, so a missing flag reads the same as
         * an explicit false.
         */
        @SerializedName("stopTriggered")
        private boolean stopTriggered;

        @SerializedName("stopPrice")
        private String stopPrice;

        @SerializedName("timeInForce")
        private String timeInForce;

        @SerializedName("postOnly")
        private boolean postOnly;

        @SerializedName("hidden")
        private boolean hidden;

        @SerializedName("iceberg")
        private boolean iceberg;

        @SerializedName("leverage")
        private double leverage;

        @SerializedName("forceHold")
        private boolean forceHold;

        @SerializedName("closeOrder")
        private boolean closeOrder;

        @SerializedName("visibleSize")
        private String visibleSize;

        @SerializedName("clientOid")
        private String clientOid;

        @SerializedName("remark")
        private String remark;

        @SerializedName("isActive")
        private boolean isActive;

        @SerializedName("cancelExist")
        private boolean cancelExist;

        /**
         * createdAt, updatedAt and orderTime are parsed as longs, so values beyond int range keep
         * full precision.
         */
        @SerializedName("createdAt")
        private long createdAt;

        @SerializedName("updatedAt")
        private long updatedAt;

        @SerializedName("orderTime")
        private long orderTime;

        @SerializedName("settleCurrency")
        private String settleCurrency;

        @SerializedName("status")
        private String status;

        @SerializedName("filledValue")
        private String filledValue;

        /**
         * Read together with getSize() to see how much has executed: size 10 and filledSize 4
         * leave 6 unfilled.
         */
        @SerializedName("filledSize")
        private double filledSize;

        @SerializedName("reduceOnly")
        private boolean reduceOnly;


        public String getClientOid() {
            return clientOid;
        }

        public double getFilledSize() {
            return filledSize;
        }

        public String getFilledValue() {
            return filledValue;
        }

        public String getId() {
            return id;
        }

        public long getOrderTime() {
            return orderTime;
        }

        public String getPrice() {
            return price;
        }

        public double getSize() {
            return size;
        }

        public String getStatus() {
            return status;
        }

        public String getType() {
            return type;
        }

        public long getUpdatedAt() {
            return updatedAt;
        }

        public boolean isCancelExist() {
            return cancelExist;
        }

        public String getSide() {
            return side;
        }

        public long getCreatedAt() {
            return createdAt;
        }
    }

}
