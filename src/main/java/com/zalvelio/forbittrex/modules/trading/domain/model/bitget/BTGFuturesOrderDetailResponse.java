/*
 * One order object serves the detail answer and both order lists. Its fields therefore cover plain
 * and plan orders together, and Gson leaves null whatever a given endpoint omits. The order's
 * state can arrive under status, state or planStatus, depending on the endpoint and the order
 * kind, so a reader must choose the right key. isTriggerOrder is the only method that derives
 * anything; every other getter hands back the raw text.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.bitget;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of /api/v2/mix/order/detail. Its order object is also the element of the futures order
 * lists, plain and plan (trigger) orders alike; all values stay raw strings and absent keys null.
 */
public class BTGFuturesOrderDetailResponse extends BTGAPIResponseBaseObject {

    @SerializedName("data")
    private OrderDetailResponseObject data;

    /**
     * Null when the answer has no data key, because Gson leaves absent keys unset.
     */
    public OrderDetailResponseObject getData() {
        return data;
    }

    /**
     * This is also the element type of BTGFuturesOrdersListResponse's list, so a field added here
     * shows up in both detail and list results.
     */
    public static class OrderDetailResponseObject {

        @SerializedName("symbol")
        private String symbol;
        @SerializedName("side")
        private String side;
        @SerializedName("orderType")
        private String orderType;
        @SerializedName("triggerPrice")
        private String triggerPrice;
        @SerializedName("triggerType")
        private String triggerType;
        @SerializedName("planType")
        private String planType;
        /** Order state as the list endpoints name it. */
        @SerializedName("status")
        private String status;
        /** Order state as the detail endpoint names it. */
        @SerializedName("state")
        private String state;
        /** State of a plan order. */
        @SerializedName("planStatus")
        private String planStatus;
        @SerializedName("orderId")
        private String orderId;
        @SerializedName("clientOid")
        private String clientOrderId;
        @SerializedName("price")
        private String price;
        @SerializedName("size")
        private String size;
        @SerializedName("priceAvg")
        private String averagePrice;
        @SerializedName("force")
        private String timeInForce;
        @SerializedName("leverage")
        private String leverage;
        /**
         * Both times are kept as the exchange's text, and callers convert them.
         */
        @SerializedName("cTime")
        private String cTime;
        @SerializedName("uTime")
        private String uTime;
        @SerializedName("fee")
        private String feeAmount;
        /**
         * The fee's asset is read from the marginCoin key, while feeAmount comes from fee.
         */
        @SerializedName("marginCoin")
        private String feeAsset;

        public String getSymbol() {
            return symbol;
        }

        public String getSide() {
            return side;
        }

        public String getOrderType() {
            return orderType;
        }

        public String getTriggerPrice() {
            return triggerPrice;
        }

        public String getTriggerType() {
            return triggerType;
        }

        /**
         * A plan order carries a trigger price or a plan type; a plain order has neither.
         */
        public boolean isTriggerOrder() {
            // Either signal is enough. An empty string counts as absent, so a plain order whose
            // trigger fields come back as "" still reads false. Example: triggerPrice null with a
            // non-empty planType gives true.
            return (triggerPrice != null && !triggerPrice.isEmpty()) || (planType != null && !planType.isEmpty());
        }

        public String getStatus() {
            return status;
        }

        public String getState() {
            return state;
        }

        public String getPlanStatus() {
            return planStatus;
        }

        public String getOrderId() {
            return orderId;
        }

        public String getClientOrderId() {
            return clientOrderId;
        }

        public String getPrice() {
            return price;
        }

        public String getSize() {
            return size;
        }

        public String getAveragePrice() {
            return averagePrice;
        }

        public String getTimeInForce() {
            return timeInForce;
        }

        public String getLeverage() {
            return leverage;
        }

        public String getcTime() {
            return cTime;
        }

        public String getuTime() {
            return uTime;
        }

        public String getFeeAmount() {
            return feeAmount;
        }

        public String getFeeAsset() {
            return feeAsset;
        }
    }
}
