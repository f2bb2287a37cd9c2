/*
 * Decodes one OCO order from "data": its id, symbol, client id, time and status, plus an "orders"
 * array whose elements each become an OCOOrderDetailResponseObject with side, price, stop price,
 * size, id and status.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCOCOOrderDetailResponse extends KUCAPIResponseBaseObject{

    @SerializedName("data")
    private OrderDetailResponseObject data;

    public class OrderDetailResponseObject{
        @SerializedName("orderId")
        private String orderId;

        @SerializedName("symbol")
        private String symbol;

        @SerializedName("clientOid")
        private String clientOid;

        /**
         * orderTime is a string here, while the futures order model holds it as a long.
         */
        @SerializedName("orderTime")
        private String orderTime;

        @SerializedName("status")
        private String status;

        /**
         * Left null when "orders" is missing, not an empty list.
         */
        @SerializedName("orders")
        private ArrayList<OCOOrderDetailResponseObject> orders;
    }


    public class OCOOrderDetailResponseObject{
        @SerializedName("symbol")
        private String symbol;

        @SerializedName("side")
        private String side;

        @SerializedName("price")
        private String price;

        @SerializedName("stopPrice")
        private String stopPrice;

        @SerializedName("size")
        private String size;

        @SerializedName("id")
        private String id;

        @SerializedName("status")
        private String status;

    }

}
