/*
 * Parses a "data" array of price entries and exposes its first element through getFirstData(),
 * keeping the symbol, index price and mark price as raw strings.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.bitget;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BTGSymbolInfoResponse extends BTGAPIResponseBaseObject {

    @SerializedName("data")
    private ArrayList<MarkPriceResponseObject> data;

    /**
     * Returns data.get(0) when data has entries. When data is null or empty it returns a fresh
     * blank MarkPriceResponseObject, so getMarkPrice() on the result yields null rather than
     * throwing.
     */
    public MarkPriceResponseObject getFirstData() {
        if ((this.data == null) || this.data.isEmpty()) {
            return new MarkPriceResponseObject();
        }
        return this.data.get(0);
    }


    /* Inner Classes */

    public class MarkPriceResponseObject {

        @SerializedName("symbol")
        private String symbol;
        @SerializedName("price")
        private String price;
        @SerializedName("indexPrice")
        private String indexPrice;
        @SerializedName("markPrice")
        private String markPrice;
        @SerializedName("ts")
        private String ts;

        public String getIndexPrice() {
            return this.indexPrice;
        }

        public String getMarkPrice() {
            return this.markPrice;
        }

        public String getSymbol() {
            return this.symbol;
        }
    }

}
