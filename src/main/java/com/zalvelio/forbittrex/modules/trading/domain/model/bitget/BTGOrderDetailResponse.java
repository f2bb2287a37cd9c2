/*
 * Describes one order as Gson parses it: the outer response holds a "data" object, and the inner
 * OrderDetailResponseObject keeps every order field as the raw String read from its key. The inner
 * type is also the element type of the lists in BTGOrdersListResponse and
 * BTGStopOrdersListResponse, so changes to its keys or getters affect those parsers too. Only
 * hasTriggerPrice() computes anything; every other getter returns the stored text, which is null
 * when its key is absent.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.bitget;

import com.google.gson.annotations.SerializedName;

import app.util.FormatUtils;

public class BTGOrderDetailResponse extends BTGAPIResponseBaseObject {

    /**
     * Holds a single object under "data", not an array.
     */
    @SerializedName("data")
    private OrderDetailResponseObject data;

    /**
     * This non-static inner class also serves elsewhere as a list element type. Gson constructs
     * its instances while filling those lists as well as this response.
     */
    public class OrderDetailResponseObject {

        @SerializedName("userId")
        private String userId;
        @SerializedName("symbol")
        private String symbol;
        @SerializedName("size")
        private String size;
        @SerializedName("orderId")
        private String orderId;
        @SerializedName("clientOid")
        private String clientOid;
        @SerializedName("priceAvg")
        private String priceAvg;
        @SerializedName("feeDetail")
        private String feeDetail;
        @SerializedName("orderSource")
        private String orderSource;
        @SerializedName("side")
        private String side;
        @SerializedName("status")
        private String status;
        @SerializedName("basePrice")
        private String basePrice;
        @SerializedName("baseVolume")
        private String baseVolume;
        @SerializedName("quoteVolume")
        private String quoteVolume;
        @SerializedName("enterPointSource")
        private String enterPointSource;
        @SerializedName("executePrice")
        private String executePrice;
        @SerializedName("orderType")
        private String orderType;
        @SerializedName("price")
        private String price;
        /**
         * Kept as the raw text of "cTime"; any numeric conversion is left to callers of
         * getCTime().
         */
        @SerializedName("cTime")
        private String cTime;
        @SerializedName("uTime")
        private String uTime;
        @SerializedName("cancelReason")
        private String cancelReason;
        @SerializedName("executeStopLossPrice")
        private String executeStopLossPrice;
        @SerializedName("executeTakeProfitPrice")
        private String executeTakeProfitPrice;
        @SerializedName("planType")
        private String planType;
        @SerializedName("presetStopLossPrice")
        private String presetStopLossPrice;
        @SerializedName("presetTakeProfitPrice")
        private String presetTakeProfitPrice;
        @SerializedName("tpslType")
        private String tpslType;
        @SerializedName("triggerPrice")
        private String triggerPrice;
        @SerializedName("triggerType")
        private String triggerType;

        /**
         * This getter, like each one below, returns the stored string unchanged, with no trimming
         * or parsing, so callers must handle null for any key the payload omits.
         */
        public String getClientOid() {
            return this.clientOid;
        }

        public String getExecutePrice() {
            return this.executePrice;
        }

        public String getFeeDetail() {
            return this.feeDetail;
        }

        public String getOrderId() {
            return this.orderId;
        }

        public String getOrderType() {
            return this.orderType;
        }

        public String getPresetStopLossPrice() {
            return this.presetStopLossPrice;
        }

        public String getPresetTakeProfitPrice() {
            return this.presetTakeProfitPrice;
        }

        public String getPrice() {
            return this.price;
        }

        public String getPriceAvg() {
            return this.priceAvg;
        }

        public String getQuoteVolume() {
            return this.quoteVolume;
        }

        public String getSide() {
            return this.side;
        }

        public String getSize() {
            return this.size;
        }

        public String getStatus() {
            return this.status;
        }

        public String getSymbol() {
            return this.symbol;
        }

        public String getTriggerPrice() {
            return this.triggerPrice;
        }

        public String getCTime() {
            return this.cTime;
        }

        public String getUTime() {
            return this.uTime;
        }

        /**
         * Delegates to FormatUtils.isNotEmpty on triggerPrice, so the answer rests solely on that
         * helper's test of the raw string, with no numeric parsing; a null field is passed to it
         * as-is.
         */
        public boolean hasTriggerPrice() {
            return FormatUtils.isNotEmpty(this.triggerPrice);
        }
    }
}
