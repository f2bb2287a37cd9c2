/*
 * Gson target for a "data" array whose entries reuse
 * BTGOrderDetailResponse.OrderDetailResponseObject; getData() returns that list as parsed, or
 * null.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.bitget;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BTGOrdersListResponse extends BTGAPIResponseBaseObject {

    @SerializedName("data")
    private ArrayList<BTGOrderDetailResponse.OrderDetailResponseObject> data;

    public ArrayList<BTGOrderDetailResponse.OrderDetailResponseObject> getData() {
        return this.data;
    }
}
