package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * The balance of one currency: what is available and the whole holding.
 */
public class CurrencyBalanceResponse {
    private String currency;
    private double available;
    private double total;

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public double getAvailable() {
        return available;
    }

    public void setAvailable(double available) {
        this.available = available;
    }

    public void setTotal(double total) {
        this.total = total;
    }
}
