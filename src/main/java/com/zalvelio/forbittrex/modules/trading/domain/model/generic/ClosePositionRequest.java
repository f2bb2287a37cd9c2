/*
 * Describes an order that closes an open position. The position constructor copies the position's
 * market, size, leverage and take-profit and stop-loss levels, takes the opposite side and
 * defaults to a MARKET order triggered by mark price; the copy constructor duplicates such a
 * request while re-reading the current price from the same shared position. The trigger price, the
 * limit-or-market test and the value and PnL at a given price are worked out on demand from the
 * order type or by delegating to the position, and setters let the caller adjust prices, type and
 * display figures afterwards.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import java.util.ArrayList;

import app.util.FormatUtils;

public class ClosePositionRequest {

    boolean autoDepositMargin;
    double availableBalance;
    String closeOrderId;
    double closeOrderPrice;
    double creationTS;
    String crossMargin;
    double indexPrice;
    double lastPrice;
    double liquidationPrice;
    private ArrayList<ChartHistoryTickerItem> mHistoryTicker;
    private ArrayList<OpenOrderResponse> mOpenOrders;
    double maintMargin;
    double marginBalance;
    String marginMarket;
    double maxRemovable;
    String opened;
    double pnlRatio;
    double pnlValue;
    double posCross;
    double posMargin;
    double posValue;
    int positionValueDecimals;
    int priceDecimals;
    double profit;
    double realisedPnl;
    String realisedPnlMarket;
    boolean sizeAreContracts;
    int unitDecimals;
    double value;
    double quantityRemaining = 0.0;

    String orderUuid;           // position order uuid
    String symbol;
    /**
     * Both constructors store the size as an absolute value; the direction is carried by isBuy and
     * the signed size by openQuantity.
     */
    double quantity = 0;
    double limit;
    String exchange;            // Exchange
    String orderType;           // LIMIT, MARKET, STOP_LOSS_LIMIT, STOP_LOSS, TAKE_PROFIT_LIMIT, TAKE_PROFIT
    String tradingMarket;
    String type;
    String leverage;
    boolean isIsolated;
    boolean isBuy;
    String currencyLong;
    double takeProfit;
    double stopLoss;
    double trailingStop;
    double openQuantity;
    String triggerType;
    boolean isHedge;
    OpenPositionResponse openPosition = null;

    double unrealisedPnl;
    int unrealisedPnlDecimals;
    double unrealisedRoePcnt;

    double mainCoinFiatRate;
    String mainCoinSymbol;
    double markPrice;

    double closePositionEstimatedPrice;

    public boolean isHedge() {
        return isHedge;
    }

    public boolean isIsolated() {
        return isIsolated;
    }

    /**
     * Case-insensitive; a null type or one outside the three listed, such as TRAILING_STOP, makes
     * this and isMarket both false.
     */
    public boolean isLimit() {
        return orderType != null && (
                orderType.equalsIgnoreCase("LIMIT") ||
                        orderType.equalsIgnoreCase("STOP_LOSS_LIMIT") ||
                        orderType.equalsIgnoreCase("TAKE_PROFIT_LIMIT"));
    }

    public boolean isMarket() {
        return orderType != null && (
                orderType.equalsIgnoreCase("MARKET") ||
                        orderType.equalsIgnoreCase("STOP_LOSS") ||
                        orderType.equalsIgnoreCase("TAKE_PROFIT"));
    }

    public void setClosePositionEstimatedPrice(double closePositionEstimatedPrice) {
        this.closePositionEstimatedPrice = closePositionEstimatedPrice;
    }

    public void setLimit(double limit) {
        this.limit = limit;
    }

    public void setMainCoinFiatRate(double mainCoinFiatRate) {
        this.mainCoinFiatRate = mainCoinFiatRate;
    }

    public void setMainCoinSymbol(String mainCoinSymbol) {
        this.mainCoinSymbol = mainCoinSymbol;
    }

    public void setMarkPrice(double markPrice) {
        this.markPrice = markPrice;
    }

    public void setOpenPosition(OpenPositionResponse openPosition) {
        this.openPosition = openPosition;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    /**
     * Stores into posValue; getPositionValueAt does not read it and computes from the position
     * instead.
     */
    public void setPositionValue(double positionValue) {
        this.posValue = positionValue;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void setStopLoss(double stopLoss) {
        this.stopLoss = stopLoss;
    }

    public void setTakeProfit(double takeProfit) {
        this.takeProfit = takeProfit;
    }

    public void setTrailingStop(double trailingStop) {
        this.trailingStop = trailingStop;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public void setUnrealisedPnl(double unrealisedPnl) {
        this.unrealisedPnl = unrealisedPnl;
    }

    public void setUnrealisedPnlDecimals(int unrealisedPnlDecimals) {
        this.unrealisedPnlDecimals = unrealisedPnlDecimals;
    }

    public void setUnrealisedRoePcnt(double unrealisedRoePcnt) {
        this.unrealisedRoePcnt = unrealisedRoePcnt;
    }

    // Getters
    public double getClosePositionEstimatedPrice() {
        return closePositionEstimatedPrice;
    }

    public String getCurrencyLong() { return currencyLong; }
    public String getExchange() {return exchange;}
    ExchangeInfoItem infoItem;
    public ExchangeInfoItem getInfoItem() { return infoItem; }
    public String getLeverage() {return leverage;}
    public double getLimit() {return limit;}

    public double getMainCoinFiatRate() {
        return mainCoinFiatRate;
    }

    public String getMainCoinSymbol() {
        return mainCoinSymbol;
    }

    public double getOpenQuantity() {
        return openQuantity;
    }

    public String getOrderType() {
        return orderType;
    }

    public String getOrderUuid() { return orderUuid; }

    public double getQuantity() {
        return quantity;
    }

    /**
     * The open position's size at this price. Returns 0.0 when no position was given.
     */
    public double getPositionValueAt(double assetCurrentPrice) {
        // Absolute size times the price, so long and short read alike: a quantity of -2 at 150
        // gives 300.
        return this.openPosition != null ? Math.abs(this.openPosition.getQuantity()) * assetCurrentPrice : 0.0;
    }

    public double getStopLoss() {
        return stopLoss;
    }

    public double getTriggerPrice() {
        // Stop-loss types return stopLoss, take-profit types takeProfit and TRAILING_STOP
        // trailingStop; MARKET, LIMIT, null or any other type return 0.0, which is what a request
        // fresh from the position constructor gives.
        if (this.orderType != null) {
            if (this.orderType.equalsIgnoreCase("STOP_LOSS_LIMIT") || this.orderType.equalsIgnoreCase("STOP_LOSS")) {
                return this.stopLoss;
            } else if (this.orderType.equalsIgnoreCase("TAKE_PROFIT_LIMIT") || this.orderType.equalsIgnoreCase("TAKE_PROFIT")) {
                return this.takeProfit;
            } else if (this.orderType.equalsIgnoreCase("TRAILING_STOP")) {
                return this.trailingStop;
            }
        }
        return 0.0;
    }

    public String getSymbol() {
        return symbol;
    }

    public double getTakeProfit() {
        return takeProfit;
    }

    public String getTradingMarket() { return tradingMarket; }
    public double getTrailingStop() {return trailingStop;}
    public String getTriggerType() {return triggerType;}
    public String getType() {return type;}
    public double getPnlAt(double assetCurrentPrice) {
        // Computed live by the position at the given price, unlike the stored value from
        // setUnrealisedPnl; 0.0 when there is no position.
        return this.openPosition != null ? this.openPosition.calculateUnrealisedPnl(assetCurrentPrice) : 0.0;
    }
    public double getUnrealisedPnl() {return unrealisedPnl;}
    public int getUnrealisedPnlDecimals() {return unrealisedPnlDecimals;}
    public double getUnrealisedRoePcnt() {return unrealisedRoePcnt;}
    public boolean isBuy() {return isBuy;}

    public ClosePositionRequest(OpenPositionResponse openPosition) {
        super();
        // With a null position every field keeps its default, including a null orderType, so
        // isLimit, isMarket and getTriggerPrice all see no type.
        if (openPosition != null) {
            this.openPosition = openPosition;

            this.orderUuid = openPosition.getOrderUuid();
            this.symbol = openPosition.getSymbol();
            this.quantity = Math.abs(openPosition.getQuantity());
            // The limit starts at the position's current price. Only when that is exactly 0 and an
            // info item exists is the mark price used instead, formatted to the allowed price
            // decimals and parsed back; without an info item a zero price stays 0.
            double limit = openPosition.getCurrentPrice();
            this.infoItem = openPosition.getInfoItem();
            if (infoItem != null) {
                if (limit == 0) {
                    int decimals = infoItem.getAllowedPriceDecimals();
                    limit = Double.valueOf(FormatUtils.formatDecimalWithPrecision(openPosition.getMarkPrice(), decimals));
                }
            }
            this.limit = limit;
            this.exchange = openPosition.getExchange();
            // A close defaults to a market order triggered by mark price; setOrderType and
            // setTriggerType change this afterwards.
            this.orderType = "MARKET";
            this.tradingMarket = openPosition.getTradingMarket();
            this.type = openPosition.getType();
            this.leverage = openPosition.getLeverage();
            this.isIsolated = openPosition.isIsolated();
            // Closing takes the opposite side of the position
            this.isBuy = !openPosition.isBuy();
            this.currencyLong = openPosition.getCurrencyLong();
            this.takeProfit = openPosition.getTakeProfit();
            this.stopLoss = openPosition.getStopLoss();
            this.trailingStop = openPosition.getTrailingStop();
            // Keeps the sign the position reports, while quantity is absolute: a position of -3
            // gives quantity 3 and openQuantity -3.
            this.openQuantity = openPosition.getQuantity();
            this.triggerType = "MARK_PRICE";
            this.isHedge = openPosition.isHedge();
            this.tpPrice = openPosition.getTakeProfit();
            this.slPrice = openPosition.getStopLoss();
        }
    }

    /**
     * Java runs these initializers before either constructor body, so the values assigned there
     * are not overwritten even though the fields are declared below.
     */
    double tpPrice = 0.0;
    double slPrice = 0.0;
    /**
     * Neither constructor sets these, so both stay LAST_PRICE even though triggerType starts as
     * MARK_PRICE.
     */
    String tpTriggerType = "LAST_PRICE";
    String slTriggerType = "LAST_PRICE";

    /**
     * Copy Constructor
     * @param o Object to copy from
     */
    public ClosePositionRequest(ClosePositionRequest o) {
        // Only the fields assigned below are copied; mark price, main coin figures, unrealised PnL
        // values and the estimated close price start at their defaults.
        super();
        if (o != null) {
            // The position and info item are shared references, so both requests see later changes
            // to the same objects.
            this.openPosition = o.openPosition;

            this.infoItem = o.infoItem;
            this.orderUuid = o.getOrderUuid();
            this.symbol = o.getSymbol();
            this.quantity = Math.abs(o.getQuantity());
            // The limit prefers the position's current price at copy time and falls back to the
            // source's limit only when that is 0 or there is no position: source limit 100 and
            // current price 105 gives 105, current price 0 gives 100.
            if (this.openPosition != null) {
                this.limit = this.openPosition.getCurrentPrice();
            }
            if (this.limit == 0) {
                this.limit = o.getLimit();
            }
            this.exchange = o.getExchange();
            this.orderType = o.getOrderType();
            this.tradingMarket = o.getTradingMarket();
            this.type = o.getType();
            this.leverage = o.getLeverage();
            this.isIsolated = o.isIsolated();
            // Copied unchanged; only the position constructor flips the side.
            this.isBuy = o.isBuy();
            this.currencyLong = o.getCurrencyLong();
            this.takeProfit = o.getTakeProfit();
            this.stopLoss = o.getStopLoss();
            this.trailingStop = o.getTrailingStop();
            this.openQuantity = o.getOpenQuantity();
            this.triggerType = o.getTriggerType();
            this.isHedge = o.isHedge();
            // Taken from the source's takeProfit and stopLoss rather than from its own tpPrice and
            // slPrice.
            this.tpPrice = o.getTakeProfit();
            this.slPrice = o.getStopLoss();
        }
    }

}
