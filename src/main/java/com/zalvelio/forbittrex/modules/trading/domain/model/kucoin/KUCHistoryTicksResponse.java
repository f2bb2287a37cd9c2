/*
 * Wraps a "data" array of string arrays, each inner list one historical record whose fields
 * callers read by position.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCHistoryTicksResponse extends KUCAPIResponseBaseObject{
    @SerializedName("data")
    private ArrayList<ArrayList<String>>  data;
}
