/*
 * Maps a paged futures open-orders reply. data holds paging counters and an items list of orders.
 * Calling getData and then getItems reaches that list. Its OrdersResponseObject elements expose
 * id, client id, symbol, type, side, price, size, filled size, stop settings, creation time and
 * the cancelExist flag.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCFuturesOpenOrdersResponse extends KUCAPIResponseBaseObject {

    @SerializedName("data")
    private DataResponseObject data;

    /**
     * Null when the reply has no data key, so test for null before calling getItems.
     */
    public DataResponseObject getData() {
        return data;
    }

    public class DataResponseObject {
        /**
         * Paging counters: totalNum and totalPage are longs, currentPage and pageSize are ints,
         * and none of them has a getter.
         */
        @SerializedName("totalNum")
        private long totalNum;
        @SerializedName("totalPage")
        private long totalPage;
        @SerializedName("currentPage")
        private int currentPage;
        @SerializedName("pageSize")
        private int pageSize;
        @SerializedName("items")
        ArrayList<OrdersResponseObject> items;

        /**
         * Returns a raw ArrayList, so elements come back as Object and need a cast to
         * OrdersResponseObject. The result is null when items was absent.
         */
        public ArrayList getItems() {return items;}
    }

    /**
     * Prices, sizes, values, leverage and times are kept as received strings. A caller parsing
     * them must handle null or non-numeric text.
     */
    public class OrdersResponseObject {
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
        @SerializedName("size")
        private String size;
        @SerializedName("value")
        private String value;
        /**
         * stop, stopPrice and stopPriceType together describe the stop setting, and all three are
         * readable through getters.
         */
        @SerializedName("stop")
        private String stop;
        @SerializedName("stopPrice")
        private String stopPrice;
        @SerializedName("leverage")
        private String leverage;
        /**
         * Order flags; each stays false when its key is absent.
         */
        @SerializedName("reduceOnly")
        private boolean reduceOnly;
        @SerializedName("isActive")
        private boolean isActive;
        @SerializedName("timeInForce")
        private String timeInForce;
        @SerializedName("postOnly")
        private boolean postOnly;
        @SerializedName("cancelExist")
        private boolean cancelExist;
        @SerializedName("forceHold")
        private boolean forceHold;
        @SerializedName("hidden")
        private boolean hidden;
        @SerializedName("iceberg")
        private boolean iceberg;
        @SerializedName("visibleSize")
        private String visibleSize;
        @SerializedName("status")
        private String status;
        @SerializedName("stopPriceType")
        private String stopPriceType;
        @SerializedName("stopTriggered")
        private String stopTriggered;
        /**
         * orderTime, createdAt and updatedAt are strings, so ordering by time needs parsing first.
         */
        @SerializedName("orderTime")
        private String orderTime;
        @SerializedName("closeOrder")
        private boolean closeOrder;
        @SerializedName("stp")
        private String stp;
        @SerializedName("createdAt")
        private String createdAt;
        @SerializedName("updatedAt")
        private String updatedAt;
        @SerializedName("settleCurrency")
        private String settleCurrency;
        @SerializedName("clientOid")
        private String clientOid;
        @SerializedName("remark")
        private String remark;
        @SerializedName("filledValue")
        private String filledValue;
        @SerializedName("filledSize")
        private String filledSize;

        public String getClientOid() {
            return clientOid;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public String getFilledSize() {
            return filledSize;
        }

        public String getId() {
            return id;
        }

        public String getPrice() {
            return price;
        }

        public String getSide() {
            return side;
        }

        public String getSize() {
            return size;
        }

        public String getStop() {
            return stop;
        }

        public String getStopPrice() {
            return stopPrice;
        }

        public String getStopPriceType() {
            return stopPriceType;
        }

        public String getSymbol() {
            return symbol;
        }

        public String getType() {
            return type;
        }

        /**
         * The only boolean with a getter; reduceOnly, isActive and the other flags are not
         * readable outside this class.
         */
        public boolean isCancelExist() {
            return cancelExist;
        }
    }
}
