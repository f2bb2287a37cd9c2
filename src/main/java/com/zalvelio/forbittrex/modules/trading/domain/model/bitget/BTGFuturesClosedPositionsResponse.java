/*
 * Gson maps the history-position answer in two levels: the envelope's data object holds the list,
 * and each position keeps its prices, size, profit and times as the exchange's strings. Only
 * isLong interprets a value. Callers reach the entries through getData().getPositions(), and
 * either step can yield null when its key is absent.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.bitget;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Answer of /api/v2/mix/position/history-position: closed positions, values as raw strings.
 */
public class BTGFuturesClosedPositionsResponse extends BTGAPIResponseBaseObject {

    @SerializedName("data")
    private DataResponseObject data;

    public DataResponseObject getData() {
        return data;
    }

    public static class DataResponseObject {

        /**
         * The entries sit under a "list" key inside data, which is why this extra wrapper level is
         * needed between the envelope and the positions.
         */
        @SerializedName("list")
        private ArrayList<PositionResponseObject> positions;

        public ArrayList<PositionResponseObject> getPositions() {
            return positions;
        }
    }

    public static class PositionResponseObject {

        @SerializedName("positionId")
        private String positionId;
        @SerializedName("symbol")
        private String symbol;
        @SerializedName("holdSide")
        private String holdSide;
        @SerializedName("openAvgPrice")
        private String openAvgPrice;
        @SerializedName("closeAvgPrice")
        private String closeAvgPrice;
        @SerializedName("closeTotalPos")
        private String closeTotalPos;
        @SerializedName("pnl")
        private String pnl;
        /**
         * Both times stay raw strings, and any conversion is left to the caller.
         */
        @SerializedName("ctime")
        private String ctime;
        @SerializedName("utime")
        private String utime;

        public String getPositionId() {
            return positionId;
        }

        public String getSymbol() {
            return symbol;
        }

        /**
         * A position is long when its hold side is "long"; any other side counts as short.
         */
        public boolean isLong() {
            // The match ignores case, so "LONG" also counts. A null or empty hold side yields
            // false and is read as short.
            return "long".equalsIgnoreCase(holdSide);
        }

        public String getOpenAvgPrice() {
            return openAvgPrice;
        }

        public String getCloseAvgPrice() {
            return closeAvgPrice;
        }

        public String getCloseTotalPos() {
            return closeTotalPos;
        }

        public String getPnl() {
            return pnl;
        }

        public String getCtime() {
            return ctime;
        }

        public String getUtime() {
            return utime;
        }
    }
}
