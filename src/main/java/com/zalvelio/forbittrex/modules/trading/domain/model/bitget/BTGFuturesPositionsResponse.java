/*
 * Here data is an array itself, mapped straight to a list of position details with no wrapper
 * object.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.bitget;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Answer of /api/v2/mix/position/all-position: the open positions.
 */
public class BTGFuturesPositionsResponse extends BTGAPIResponseBaseObject {

    @SerializedName("data")
    private ArrayList<BTGPositionDetailResponse> positions;

    public ArrayList<BTGPositionDetailResponse> getPositions() {
        return positions;
    }
}
