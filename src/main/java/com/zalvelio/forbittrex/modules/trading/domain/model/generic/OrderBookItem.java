package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * One price level of the order book: its price (also kept as the text it came as), the amount
 * at that price and the running total from the best price outward.
 */
public class OrderBookItem {
    private String symbol;
    private double price;
    private double amount;
    private double cumulative;

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setCumulative(double cumulative) {
        this.cumulative = cumulative;
    }
}
