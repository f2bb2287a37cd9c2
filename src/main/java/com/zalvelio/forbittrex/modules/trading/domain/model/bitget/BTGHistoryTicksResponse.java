/*
 * Holds the "data" member as nested string arrays, which getData() returns exactly as Gson parsed
 * them, or null.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.bitget;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BTGHistoryTicksResponse extends BTGAPIResponseBaseObject {

    @SerializedName("data")
    private ArrayList<ArrayList<String>> data;

    public ArrayList<ArrayList<String>> getData() {
        return this.data;
    }
}
