/*
 * Maps an order-placement reply whose data holds the exchange order id and the client order id;
 * neither data nor its fields have getters.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCBuyOrderResponse extends KUCAPIResponseBaseObject{

    @SerializedName("data")
    private DataResponseObject data;

    public class DataResponseObject{

        @SerializedName("orderId")
        private String orderId;

        @SerializedName("clientOid")
        private String clientOid;

    }

}
