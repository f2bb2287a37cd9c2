/*
 * Maps a response whose data.items list holds full order records, reusing
 * KUCOrderDetailResponse.OrderDetailResponseObject for each entry rather than declaring a type of
 * its own.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCOrderHistoryResponse2 extends KUCAPIResponseBaseObject {

    @SerializedName("data")
    private KUCOrderHistoryResponse2.DataResponseObject data;

    public class DataResponseObject {
        @SerializedName("items")
        ArrayList<KUCOrderDetailResponse.OrderDetailResponseObject> items;
    }

}
