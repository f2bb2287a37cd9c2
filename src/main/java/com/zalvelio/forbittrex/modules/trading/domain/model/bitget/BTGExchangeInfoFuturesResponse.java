package com.zalvelio.forbittrex.modules.trading.domain.model.bitget;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Answer of /api/v2/mix/market/contracts: the trading rules of each futures contract.
 */
public class BTGExchangeInfoFuturesResponse extends BTGAPIResponseBaseObject {

    @SerializedName("data")
    private ArrayList<InfoFuturesResponseObject> data;

    public ArrayList<InfoFuturesResponseObject> getData() {
        return data;
    }

    public static class InfoFuturesResponseObject {

        /** The contract's key at the exchange, e.g. "BTCUSDT". */
        @SerializedName("symbol")
        private String symbolKey;
        /** The quote coin, e.g. "USDT". */
        @SerializedName("quoteCoin")
        private String symbol;
        /** The base coin, e.g. "BTC". */
        @SerializedName("baseCoin")
        private String market;
        @SerializedName("volumePlace")
        private int allowedDecimals;
        @SerializedName("pricePlace")
        private int pricePrecision;
        @SerializedName("priceEndStep")
        private String priceEndStep;
        @SerializedName("sizeMultiplier")
        private String sizeMultiplier;
        @SerializedName("minTradeNum")
        private String minUnits;
        @SerializedName("maxLever")
        private String maxLeverage;
        @SerializedName("takerFeeRate")
        private String takerFee;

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

        /**
         * The smallest price step: the end step in units of the last price decimal, e.g. end
         * step 5 with 1 decimal gives "0.5". Without an end step the step is one such unit.
         */
        public String getTickSize() {
            BigDecimal step = BigDecimal.ONE;
            if (priceEndStep != null && !priceEndStep.isEmpty()) {
                try {
                    step = new BigDecimal(priceEndStep);
                } catch (NumberFormatException ignored) {
                }
            }
            return step.movePointLeft(pricePrecision).toPlainString();
        }

        /**
         * The amount step of an order, the contract's size multiplier.
         */
        public String getLotSize() {
            return sizeMultiplier;
        }

        public String getContractSize() {
            return sizeMultiplier;
        }

        public String getMinUnits() {
            return minUnits;
        }

        public String getMaxLeverage() {
            return maxLeverage;
        }

        public String getTakerFee() {
            return takerFee;
        }
    }
}
