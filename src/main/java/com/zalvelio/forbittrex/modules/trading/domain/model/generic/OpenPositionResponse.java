/*
 * Holds one open margin or futures position as a bag of exchange figures, together with the live
 * prices used to value it. It works out unrealised PnL and ROE from the fields limit, quantity,
 * leverage, isBuy and the info item. The usual path starts with setters that fill the entry price,
 * the size, the side, the leverage, the info item and any best bid/ask or last price.
 * updateUnrealisedRoePcntCalc then picks a price through getCurrentPrice and passes it to
 * calculateRoePcnt, which calls calculateUnrealisedPnl. The result is stored for
 * getFormattedRoePcntCalc. Without an info item both calculations return 0.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import java.util.ArrayList;

import app.util.AppConstants;
import app.util.FormatUtils;
import app.util.MarketStatsStore;

public class OpenPositionResponse {
    boolean autoDepositMargin;
    /**
     * limit acts as the position's entry price in the PnL and ROE formulas. If limit is 0, both
     * calculations return 0, and so do a quantity of 0 and a current price of 0.
     */
    double availableBalance, collateral, creationTS, indexPrice, lastPrice, limit, liquidationPrice, maintMargin, marginBalance, maxRemovable;
    ExchangeInfoItem infoItem;
    boolean  isBuy, isHedge, isIsolated;
    String effectiveLeverage, leverage, orderType, orderUuid, crossMargin, currencyLong,
            marginMarket, tradingMode, type, symbol, exchange, closeOrderId, tradingMarket, opened, realisedPnlMarket;
    double markPrice, pnlRatio, pnlValue, quantity, quantityRemaining, profit, realisedPnl, stopLoss, takeProfit, trailingStop, value, posValue, posCross, posMargin, closeOrderPrice;
    ClosePositionRequest closePositionRequest;
    double unrealisedPnl, unrealisedRoePcnt;
    /**
     * The *Calc fields hold locally computed values, kept apart from unrealisedPnl and
     * unrealisedRoePcnt, which are filled through their setters. Both stay 0 until a setter or
     * updateUnrealisedRoePcntCalc writes them.
     */
    double unrealisedPnlCalc = 0d, unrealisedRoePcntCalc = 0d;
    int positionValueDecimals, priceDecimals, unitDecimals;
    boolean sizeAreContracts;
    String positionSide;
    /**
     * getCurrentPrice reads these. A value of 0 or less counts as absent, so the next price source
     * is used instead.
     */
    private double mBestAsk, mBestBid, mLastPrice;
    private ArrayList<ChartHistoryTickerItem> mHistoryTicker;
    private ArrayList<OpenOrderResponse> mOpenOrders;

    public String getOrderType() {
        return orderType;
    }

    public void setMarkPrice(double markPrice) {
        this.markPrice = markPrice;
    }

    public String getOrderUuid() {
        return orderUuid;
    }

    public void setMOpenOrders(ArrayList mOpenOrders) {
        this.mOpenOrders = mOpenOrders;
    }

    public double getPnlValue() {
        return pnlValue;
    }

    public void setPnlValue(double pnlValue) {
        this.pnlValue = pnlValue;
    }

    public double getPosCross() {
        return posCross;
    }

    public void setPosMargin(double posMargin){
        this.posMargin = posMargin;
    }

    public double getPosMargin() {
        return posMargin;
    }

    public void setQuantity(double quantity){
        this.quantity = quantity;
    }

    public String getPositionSide() {
        return positionSide;
    }

    public void setPositionSide(String positionSide) {
        this.positionSide = positionSide;
    }

    public void setQuantityRemaining(double quantityRemaining){
        this.quantityRemaining = quantityRemaining;
    }

    public int getPositionValueDecimals() {
        return positionValueDecimals;
    }

    public void setRealisedPnl(double realisedPnl) {
        this.realisedPnl = realisedPnl;
    }

    public double getProfit() {
        return profit;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setTradingMarket(String tradingMarket) {
        this.tradingMarket = tradingMarket;
    }

    public double getQuantityRemaining() {
        return quantityRemaining;
    }

    public void setUnrealisedPnl(double unrealisedPnl) {
        this.unrealisedPnl = unrealisedPnl;
    }

    // ROE percentage of the unrealised PnL relative to the position's margin
    public double calculateRoePcnt(double currentPrice) {
        // Needs infoItem for the contract size, so with no info item the ROE is 0 and not an
        // error.
        if (infoItem == null) return 0d;

        String currTradingMode = getTradingMode();
        double limit = getLimit();
        // The sign of quantity is dropped here. Direction comes only from isBuy inside
        // calculateUnrealisedPnl, so a short reported with a negative size still gives a positive
        // margin.
        double quantity = Math.abs(getQuantity());

        double roePcnt = 0d;

        if (currentPrice != 0d && limit != 0d && quantity != 0d) {
            // The trading mode is matched case-insensitively, so "fut_coin_m" takes this branch as
            // well. Any other mode, or a null one, takes the linear branch.
            if(currTradingMode != null && currTradingMode.equalsIgnoreCase("FUT_COIN_M")) {
                double pnlCalc = calculateUnrealisedPnl(currentPrice);

                // A contract size of 0 or less falls back to 1, so the margin product is never
                // zeroed by a missing contract size.
                double contractSize = (infoItem.getContractSize() > 0d) ? infoItem.getContractSize() : 1d;

                double leverageDouble = FormatUtils.parseDoubleSafe(leverage);
                // creditMargin is the margin fraction 1/leverage, parsed from the String field
                // leverage; for example, "10" gives 0.1.
                double creditMargin = FormatUtils.divideIntByDouble(1, leverageDouble);

                double margin = FormatUtils.multiplyThree(quantity, contractSize, creditMargin);
                // PnL here is in coin units, so it is multiplied by currentPrice before it is
                // divided by margin = quantity × contractSize / leverage. For example, pnl 0.005
                // at 50000 gives 250; with quantity 10, contractSize 100 and leverage "10" the
                // margin is 100, so the ROE is 250%.
                double roePcntDouble = FormatUtils.multiplyScaled(FormatUtils.divideScaled(FormatUtils.multiplyScaled(pnlCalc, currentPrice), margin), 100d);

                return roePcntDouble;
            } else {
                double pnlCalc = calculateUnrealisedPnl(currentPrice);

                double contractSize = (infoItem.getContractSize() > 0d) ? infoItem.getContractSize() : 1d;

                double leverageDouble = FormatUtils.parseDoubleSafe(leverage);
                double creditMargin = FormatUtils.divideIntByDouble(1, leverageDouble);

                // A positive posMargin reported by the exchange is used as it is. Otherwise the
                // margin is estimated as quantity × contractSize × entry / leverage; for example,
                // 2 × 1 × 100 × 0.1 = 20.
                double margin = this.posMargin;
                margin = (margin > 0d) ? margin : FormatUtils.multiplyFour(quantity, contractSize, limit, creditMargin);

                // With pnl 20 and margin 20 this gives 20 / 20 × 100 = 100 (percent).
                double roePcntDouble = FormatUtils.multiplyScaled(FormatUtils.divideScaled(pnlCalc, margin), 100d);

                return roePcntDouble;
            }
        }
        // Reached only when the current price, the entry or the quantity is 0.
        return roePcnt;
    }

    public void setUnrealisedPnlCalc(double unrealisedPnlCalc) {
        this.unrealisedPnlCalc = unrealisedPnlCalc;
    }

    public double getRealisedPnl() {
        return realisedPnl;
    }

    public void setUnrealisedRoePcnt(double unrealisedRoePcnt) {
        this.unrealisedRoePcnt = unrealisedRoePcnt;
    }

    public String getRealisedPnlMarket() {
        return realisedPnlMarket;
    }

    public void setUnrealisedRoePcntCalc(double unrealisedRoePcntCalc) {
        this.unrealisedRoePcntCalc = unrealisedRoePcntCalc;
    }

    public double getStopLoss() {
        return stopLoss;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public String getSymbol() {
        return symbol;
    }

    public double getTakeProfit() {
        return takeProfit;
    }

    public String getTradingMarket() {
        return tradingMarket;
    }

    public String getTradingMode() {
        return tradingMode;
    }

    public double getTrailingStop() {
        return trailingStop;
    }

    public String getType() {
        return type;
    }

    public double calculateUnrealisedPnl(double currentPrice) {
        // Without infoItem no contract size can be read, so the PnL is 0.
        if (infoItem == null) return 0d;

        String currTradingMode = getTradingMode();
        double limit = getLimit();
        double quantity = Math.abs(getQuantity());
        boolean isBuy = isLongPosition();

        double unrealisedPnl = 0d;

        // A zero price, entry or quantity leaves the PnL at 0 rather than dividing by zero in the
        // inverse formula.
        if (currentPrice != 0d && limit != 0d && quantity != 0d) {
            if(currTradingMode != null && currTradingMode.equalsIgnoreCase("FUT_COIN_M")) {
                // Inverse contracts: PnL from the difference of the reciprocal prices
                double contractSize = (infoItem.getContractSize() > 0d) ? infoItem.getContractSize() : 1d;
                // PnL = quantity × contractSize × (+1 long, −1 short) × (1/entry − 1/current).
                // Example: a long of 10 × 100 × (1/40000 − 1/50000) = 0.005.
                double sideSign = isBuy ? 1d : -1d;
                unrealisedPnl = FormatUtils.multiplyFour(quantity, contractSize, sideSign, FormatUtils.divideIntByDouble(1, limit) - FormatUtils.divideIntByDouble(1, currentPrice));
            } else {
                // The linear PnL is quantity × side × (current − entry), and no contract size is
                // applied. For example, a short of 2 entered at 100 with the price now at 110
                // gives 2 × −1 × 10 = −20.
                double sideSign = isBuy ? 1d : -1d;
                unrealisedPnl = FormatUtils.multiplyThree(quantity, sideSign, currentPrice - limit);
            }
        }
        return unrealisedPnl;
    }

    public double getUnrealisedPnl() {
        return unrealisedPnl;
    }

    public double getUnrealisedPnlCalc() {
        return unrealisedPnlCalc;
    }

    public double getUnrealisedRoePcnt() {
        return unrealisedRoePcnt;
    }

    public double getUnrealisedRoePcntCalc() {
        return unrealisedRoePcntCalc;
    }

    public String getFormattedRoePcntCalc() {
        // A "+" is added only when the value is above 0; negatives carry their own minus and 0
        // shows as "0.00%". The app locale decides the decimal separator, so 12.5 gives "+12.50%".
        return (unrealisedRoePcntCalc > 0 ? "+" : "") + String.format(AppConstants.LocaleHolder.locale, "%.2f", unrealisedRoePcntCalc) + "%";
    }

    public void updateUnrealisedRoePcntCalc() {
        // Refreshes only the ROE field, not unrealisedPnlCalc. It must run before
        // getFormattedRoePcntCalc, or the formatted value shows the previous or default 0.
        this.unrealisedRoePcntCalc = calculateRoePcnt(getCurrentPrice());
    }

    public double getValue() {
        return value;
    }

    public double getAvailableBalance() {
        return availableBalance;
    }

    public void createClosePositionRequest() {
        // getClosePositionRequest returns null until this has been called, and a new request
        // replaces the old one on each call.
        closePositionRequest = new ClosePositionRequest(this);
    }

    public double getMBestAsk() {
        return mBestAsk;
    }

    public boolean hasBestPrices() {
        // Both sides must be positive, so a book with only one side falls through to lastPrice in
        // getCurrentPrice.
        return mBestAsk > 0 && mBestBid > 0;
    }

    public double getMBestBid() {
        return mBestBid;
    }

    public boolean isBuy() {
        return isBuy;
    }

    public double getBestPrice() {
        // A long is valued at the bid and a short at the ask, the side of the book that closing
        // the position would trade against.
        return (isBuy()) ? mBestBid : mBestAsk;
    }

    public boolean isCrossMargin() {
        // Only the string "true", in any case, counts; null or any other text is treated as not
        // cross margin.
        return (crossMargin != null && crossMargin.equalsIgnoreCase("true"));
    }

    public String getCloseOrderId() {
        return closeOrderId;
    }

    public boolean isHedge() {
        return isHedge;
    }

    public double getCloseOrderPrice() {
        return closeOrderPrice;
    }

    public boolean isIsolated() {
        return isIsolated;
    }

    public ClosePositionRequest getClosePositionRequest() {
        return closePositionRequest;
    }

    public boolean hasLastPrice() {
        return lastPrice > 0;
    }

    public double getCollateral() {
        return collateral;
    }

    public boolean isLongPosition() {
        // calculateUnrealisedPnl reads the direction through this method, so setIsBuy decides the
        // sign of the PnL.
        return isBuy();
    }

    public String getCrossMargin() {
        return crossMargin;
    }

    public void setAutoDepositMargin(boolean autoDepositMargin) {
        this.autoDepositMargin = autoDepositMargin;
    }

    public String getCurrencyLong() {
        return currencyLong;
    }

    public void setMBestAsk(double mBestAsk){
        this.mBestAsk = mBestAsk;
    }

    public double getCurrentPrice() {
        // Price priority is best bid/ask, then lastPrice, then the market stats store. The mark
        // price assigned here stays while the store has no price yet (before its first poll).
        double lastPrice = getMarkPrice();

        if (hasBestPrices()) {
            lastPrice = getBestPrice();
        } else if (hasLastPrice()){
            //Use last price
            lastPrice = this.lastPrice;
        } else {
            // This branch reads infoItem's symbol and trading mode as the store key, so it needs
            // infoItem to be set.
            double storePrice = MarketStatsStore.getPrice(infoItem.getSymbol(), infoItem.tradingMode);
            if (storePrice > 0) {
                lastPrice = storePrice;
            }
        }

        return  lastPrice;
    }

    public void setMBestBid(double mBestBid){
        this.mBestBid = mBestBid;
    }

    public String getEffectiveLeverage() {
        return effectiveLeverage;
    }

    public void setIsBuy(boolean buy) {
        isBuy = buy;
    }

    public String getExchange() {
        return exchange;
    }

    public void setCrossMargin(String margin) {this.crossMargin = margin;}

    public ArrayList getHistoryTicker() {
        return mHistoryTicker;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public ExchangeInfoItem getInfoItem() {
        return infoItem;
    }

    public void setIsHedge(boolean isHedge) {
        this.isHedge = isHedge;
    }

    public String getLeverage() {
        return leverage;
    }

    public void setHistoryTicker(ArrayList mHistoryTicker){
        this.mHistoryTicker = mHistoryTicker;
    }

    public double getLimit() {
        return limit;
    }

    public void setInfoItem(ExchangeInfoItem item) {
        this.infoItem = item;
    }

    public double getLiquidationPrice() {
        return liquidationPrice;
    }

    public void setIsIsolated(boolean isIsolated) {
        this.isIsolated = isIsolated;
    }

    public double getMaintMargin() {
        return maintMargin;
    }

    public void setLastPrice(double price) {
        this.lastPrice = price;
    }

    public double getMarginBalance() {
        return marginBalance;
    }

    public void setLeverage(String leverage) {
        this.leverage = leverage;
    }

    public String getMarginMarket() {
        return marginMarket;
    }

    public void setLimit(double limit){
        this.limit = limit;
    }

    public double getMarkPrice() {
        return markPrice;
    }

    public void setLiquidationPrice(double liquidPrice) {
        this.liquidationPrice = liquidPrice;
    }

    public double getMaxRemovable() {
        return maxRemovable;
    }

    public void setMaxRemovable(double maxRemovable) {
        this.maxRemovable = maxRemovable;
    }

    public void setMaintMargin(double maintMargin) {
        this.maintMargin = maintMargin;
    }

    public ArrayList getOpenOrders() {
        return mOpenOrders;
    }

    public void setMarginBalance(double balance) {
        this.marginBalance = balance;
    }

    public String getOpened() {
        return opened;
    }

    public void setMarginMarket(String market){
        this.marginMarket = market;
    }
}
