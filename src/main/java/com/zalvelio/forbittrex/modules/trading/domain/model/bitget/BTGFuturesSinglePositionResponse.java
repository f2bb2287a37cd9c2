/*
 * Gson target for a response whose "data" array holds BTGPositionDetailResponse entries; getData()
 * returns that list as parsed, or null when it is absent.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.bitget;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BTGFuturesSinglePositionResponse extends BTGAPIResponseBaseObject {

    @SerializedName("data")
    private ArrayList<BTGPositionDetailResponse> data;

    public ArrayList<BTGPositionDetailResponse> getData() {
        return this.data;
    }
}
