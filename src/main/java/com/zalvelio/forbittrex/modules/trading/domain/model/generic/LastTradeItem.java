/*
 * A plain holder filled through setters. Price and amount are doubles, so values converted from
 * decimal strings may carry binary rounding.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * One trade of the market's recent trades: price, amount, side, whether it filled and when.
 */
public class LastTradeItem {
    private double price;
    private double amount;
    /**
     * A false value means a sell; there is no third state.
     */
    private boolean buy;
    private boolean filled;
    /**
     * The unit is whatever the code filling it uses, and nothing here converts it.
     */
    private long timestamp;

    public void setPrice(double price) {
        this.price = price;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setBuy(boolean buy) {
        this.buy = buy;
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public double getPrice() {
        return price;
    }

    public double getAmount() {
        return amount;
    }

    public boolean isBuy() {
        return buy;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
