package com.zalvelio.forbittrex.modules.trading.domain.model.bitget;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Answer of /api/v2/spot/public/symbols: the trading rules of each spot pair.
 */
public class BTGExchangeInfoResponse extends BTGAPIResponseBaseObject {

    @SerializedName("data")
    private ArrayList<InfoResponseObject> data;

    public ArrayList<InfoResponseObject> getData() {
        return data;
    }

    public static class InfoResponseObject {

        /** The pair's key at the exchange, e.g. "BTCUSDT". */
        @SerializedName("symbol")
        private String symbolKey;
        /** The quote (trading) coin, e.g. "USDT". */
        @SerializedName("quoteCoin")
        private String symbol;
        /** The base coin, e.g. "BTC". */
        @SerializedName("baseCoin")
        private String market;
        @SerializedName("quantityPrecision")
        private int allowedDecimals;
        @SerializedName("pricePrecision")
        private int pricePrecision;
        @SerializedName("minTradeAmount")
        private String minUnits;
        @SerializedName("status")
        private String status;

        public String getSymbolKey() {
            return symbolKey;
        }

        public String getSymbol() {
            return symbol;
        }

        public String getMarket() {
            return market;
        }

        public int getAllowedDecimals() {
            return allowedDecimals;
        }

        public int getPricePrecision() {
            return pricePrecision;
        }

        public String getMinUnits() {
            return minUnits;
        }

        /**
         * The smallest price step: one unit in the last allowed price decimal, e.g. 2 decimals
         * give "0.01".
         */
        public String getTickSize() {
            return BigDecimal.ONE.movePointLeft(pricePrecision).toPlainString();
        }

        /**
         * The smallest amount step: one unit in the last allowed amount decimal.
         */
        public String getLotSize() {
            return BigDecimal.ONE.movePointLeft(allowedDecimals).toPlainString();
        }

        /**
         * Only pairs whose status is "online" can be traded.
         */
        public boolean isTradable() {
            return "online".equalsIgnoreCase(status);
        }
    }
}
