/*
 * Holds one open order as shown to the user: identifiers, type, side, limit, stop and trigger
 * prices, quantities, leverage and flags such as OCO, reduce-only and close-position, plus an
 * optional ExchangeInfoItem and linked order. Two update methods take the current bid, ask and
 * mark prices: updateCurrentMarketPrice stores the side- and stop-dependent price in
 * currentMarketPrice, and updateCurrentOpOffset stores the percentage distance from the order's
 * reference price in currentOpOffset. Both consult isStopOrder, isBuy and stopReached, so type,
 * side and stop state must be in place before calling them.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class OpenOrderResponse {

    /** Definiciones comunes **/

    private double ask;
    private double bid;
    boolean cancelInitiated;

    String clientOrderId;

    double contractSize;
    double creationTS;

    String currencyLong;

    double limit;

    String exchange;

    ExchangeInfoItem infoItem;

    /**
     * Written only by updateCurrentMarketPrice; stays 0 until that method runs.
     */
    private double currentMarketPrice;

    private double indexPrice;

    private double last;

    private double markPrice;

    /**
     * Percentage distance rounded to two decimals, written only by updateCurrentOpOffset and left
     * unchanged whenever that method cannot compute a value.
     */
    private double currentOpOffset;

    boolean customTotal;
    double customTotalValue;

    String customTotalMarket;
    int customTotalMaxDecimals;

    String opened;
    private boolean notifEnabled;
    String orderType;
    String orderUuid;
    double pegOffsetValue;
    double quantity;
    double quantityRemaining;
    String symbol;
    String tradingMarket;
    String tradingMode;
    String type;
    boolean isVirtual;
    String leverage;
    boolean isBuy;

    /**
     * Starts null; getRelatedOrder returns null for an order with no linked order.
     */
    OpenOrderResponse relatedOrder = null;
    boolean orderIsEditable=true;

    double stopLossPrice;
    double takeProfitPrice;
    double settledValue;

    boolean ocoOrder;
    boolean closePosition;
    boolean reduceOnly;


    String ocoOrderListId;
    String slTriggerBy;
    String tpTriggerBy;
    String execInst;
    String timeInForce;

    String triggerPriceComparatorSymbol;
    /**
     * Decides whether a stop-type order is measured against its stop or trigger price or against
     * its limit, and whether updateCurrentMarketPrice uses the mark price.
     */
    boolean stopReached;



    boolean totalNotAvailable;
    boolean unitsAreTotal;

    double stopPrice;

    String stopSign;

    double margin;

    double triggerPrice;

    String trailingStopType;

    String triggerStatus;

    String triggerType;

    public String getTrailingStopType() {
        return trailingStopType;
    }

    public double getTriggerPrice() {
        return triggerPrice;
    }

    public String getTriggerStatus() {
        return triggerStatus;
    }

    public String getTriggerType() {
        return triggerType;
    }

    public String getType() {
        return type;
    }

    /**
     * Case-insensitive substring test on the client order id: "ABC-BRK-1" counts, while a null id
     * returns false.
     */
    public boolean isBrokerOrder(){
        if (clientOrderId!=null && clientOrderId.toLowerCase().contains("brk"))
            return true;

        return false;

    }

    public boolean isBuy() {
        return isBuy;
    }

    public boolean isClosePosition() {
        return closePosition;
    }

    public boolean isCustomTotal() {
        return customTotal;
    }

    public boolean isNotifEnabled() {
        return notifEnabled;
    }

    public boolean isOcoOrder() {
        return ocoOrder;
    }

    /**
     * Case-insensitive match of type against seven conditional order names covering stop-loss,
     * take-profit, trailing-stop and conditional limit and market types; a null or other type
     * returns false.
     */
    public boolean isStopOrder(){

        if (type!=null
                &&	(type.equalsIgnoreCase("STOP_LOSS_LIMIT")
                ||   type.equalsIgnoreCase("STOP_LOSS")

                ||   type.equalsIgnoreCase("TAKE_PROFIT_LIMIT")
                ||   type.equalsIgnoreCase("TAKE_PROFIT")

                ||   type.equalsIgnoreCase("TRAILING_STOP")
                ||   type.equalsIgnoreCase("CondLimit")
                ||   type.equalsIgnoreCase("CondMarket")))

            return true;

        return false;


    }
    public boolean isStopReached() {
        return stopReached;
    }

    public boolean isTotalNotAvailable() {
        return totalNotAvailable;
    }

    public boolean isUnitsAreTotal() {
        return unitsAreTotal;
    }

    public boolean isVirtual() {
        return isVirtual;
    }

    // Setters
    public void setAsk(double ask) {
        this.ask = ask;
    }

    public void setBid(double bid) {
        this.bid = bid;
    }

    public void setCancelInitiated(boolean cancelInitiated) {
        this.cancelInitiated = cancelInitiated;
    }

    public void setClientOrderId(String clientOrderId) {
        this.clientOrderId = clientOrderId;
    }

    public void setCreationTS(double creationTS) {
        this.creationTS = creationTS;
    }

    public void setCustomTotal(boolean customTotal) {
        this.customTotal = customTotal;
    }

    public void setCustomTotalMarket(String customTotalMarket) {
        this.customTotalMarket = customTotalMarket;
    }

    public void setCustomTotalMaxDecimals(int customTotalMaxDecimals) {
        this.customTotalMaxDecimals = customTotalMaxDecimals;
    }

    public void setCustomTotalValue(double customTotalValue) {
        this.customTotalValue = customTotalValue;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    //getters
    public String getClientOrderId() {
        return clientOrderId;
    }

    public void setInfoItem(ExchangeInfoItem infoItem) {
        this.infoItem = infoItem;
    }

    public double getCreationTS() {
        return creationTS;
    }

    public void setLast(double last) {
        this.last = last;
    }

    public double getCurrentMarketPrice() {
        return currentMarketPrice;
    }

    public void setLimit(double limit) {
        this.limit = limit;
    }

    public double getCurrentOpOffset() {
        return currentOpOffset;
    }

    public void setNotifEnabled(boolean notifEnabled) {
        this.notifEnabled = notifEnabled;
    }

    public String getCustomTotalMarket() {
        return customTotalMarket;
    }

    public void setOpened(String opened) {
        this.opened = opened;
    }

    public int getCustomTotalMaxDecimals() {
        return customTotalMaxDecimals;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public double getCustomTotalValue() {
        return customTotalValue;
    }

    public void setOrderUuid(String orderUuid) {
        this.orderUuid = orderUuid;
    }

    public String getExchange() {
        return exchange;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public ExchangeInfoItem getInfoItem() {
        return infoItem;
    }

    public void setQuantityRemaining(double quantityRemaining) {
        this.quantityRemaining = quantityRemaining;
    }

    public String getLeverage() {
        return leverage;
    }

    public void setStopPrice(double stopPrice) {
        this.stopPrice = stopPrice;
    }

    public double getLimit() {
        return limit;
    }

    public void setStopSign(String stopSign) {
        this.stopSign = stopSign;
    }

    public double getMargin() {
        return margin;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getOpened() {
        return opened;
    }

    public void setTradingMarket(String tradingMarket) {
        this.tradingMarket = tradingMarket;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setTradingMode(String tradingMode) {
        this.tradingMode = tradingMode;
    }

    public String getOrderUuid() {
        return orderUuid;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public double getPegOffsetValue() {
        return pegOffsetValue;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setVirtual(boolean aVirtual) {
        this.isVirtual = aVirtual;
    }

    public double getQuantityRemaining() {
        return quantityRemaining;
    }

    /**
     * Recomputes currentOpOffset from live prices: a buy limit at 100 with bid 105 gives (105 /
     * 100 - 1) * 100, stored as 5.0, and a sell limit at 200 with ask 190 gives -5.0.
     */
    public void updateCurrentOpOffset(double bidPrice, double askPrice, double markPrice) {

        try {
            double OpOffset = 0;

            // Sell orders measure against the ask, so the ask replaces the bid before any later
            // override.
            if(!isBuy()) {
                bidPrice = askPrice;
            }

            // Stop-type orders use the mark price regardless of side or stopReached, overriding
            // the choice above.
            if(isStopOrder()) {
                bidPrice = markPrice;
            }

            // A zero side price falls back to the mark price argument, so a missing bid or ask
            // still yields a price.
            if(bidPrice != 0) {
                markPrice = bidPrice;
            }

            // Before the stop triggers, the reference is the larger of stop and trigger price,
            // e.g. stop 90 and trigger 0 gives 90; afterwards, and for non-stop orders, it is the
            // limit.
            double tempPrice =
                    (isStopOrder() && !stopReached) ? Math.max(getStopPrice(), getTriggerPrice()) : getLimit();

            // A zero or negative reference or price skips the update, so an order without a limit
            // keeps its previous offset instead of dividing by zero.
            if(tempPrice > 0 && markPrice > 0) {
                OpOffset = ((markPrice / tempPrice) -1) *100;

                // Rounds the exact binary value of the ratio to two decimals; if anything in the
                // block throws, the empty catch keeps the previous currentOpOffset.
                currentOpOffset = new BigDecimal(OpOffset)
                        .setScale(2, RoundingMode.HALF_DOWN).doubleValue();
            }

        } catch (Exception e) {}
    }

    public OpenOrderResponse getRelatedOrder() {
        return relatedOrder;
    }

    /**
     * Picks the price shown for the order: the mark price for a stop-type order whose stop has not
     * been reached, otherwise the ask for a sell and the bid for a buy; e.g. a sell with ask 106
     * stores 106.
     */
    public void updateCurrentMarketPrice(double bidPrice, double askPrice, double markPrice) {

        if(isStopOrder() && !stopReached) {
            bidPrice = markPrice;
        }else if(!isBuy()) {
            bidPrice = askPrice;
        }

        // A zero chosen price falls back to the mark price argument, so a buy with bid 0 and mark
        // 104 stores 104; for an untriggered stop both are already equal.
        if(bidPrice != 0) {
            markPrice = bidPrice;
        }

        currentMarketPrice = markPrice;
    }

    public double getStopLossPrice() {
        return stopLossPrice;
    }

    public double getStopPrice() {
        return stopPrice;
    }

    public String getStopSign() {
        return stopSign;
    }

    public String getSymbol() {
        return symbol;
    }

    public double getTakeProfitPrice() {
        return takeProfitPrice;
    }

    public String getTradingMarket() {
        return tradingMarket;
    }

    public String getTradingMode() {
        return tradingMode;
    }
}
