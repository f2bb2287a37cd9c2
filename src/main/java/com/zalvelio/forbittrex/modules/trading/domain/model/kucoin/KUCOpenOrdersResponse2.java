/*
 * Decodes open orders as a bare "data" array of order details instead of a paged object.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCOpenOrdersResponse2 extends KUCAPIResponseBaseObject{
    @SerializedName("data")
    private ArrayList<KUCOrderDetailResponse.OrderDetailResponseObject> data;
}
