package com.zalvelio.forbittrex.modules.markets.domain.model;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;

import java.util.Date;

/**
 * A holding the user tracks by hand: a quantity of a coin bought at a price, kept under a trading mode (its item
 * key). The coin is the quote currency ("BTC") and the currency it is priced in the base currency ("USDT"), so the
 * pair's symbol is quote + base. Price, value and profit are filled in when the items are valued.
 */
public class HodlItem {
    private long id;
    private String symbol;
    private String market;
    private double quantity;
    private double buyPrice;
    private Date createdAt;
    private String exchange;
    private String itemKey;
    private ExchangeInfoItem exchangeInfo;
    private String coinName;
    private double currentPrice;
    private double currentValue;
    private double profitPercent;
    private double profitAmount;
    private double profitBtc;

    public HodlItem(String symbol, String market, double quantity, double buyPrice, Date createdAt, String exchange,
                    String tradingMode) {
        this.symbol = symbol;
        this.market = market;
        this.quantity = quantity;
        this.buyPrice = buyPrice;
        this.createdAt = createdAt;
        this.exchange = exchange;
        this.itemKey = tradingMode;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getQuoteCurrency() { return symbol; }
    public String getBaseCurrency() { return market; }

    public double getQuantity() { return quantity; }
    public void setQuantity(double quantity) { this.quantity = quantity; }

    public double getBuyPrice() { return buyPrice; }
    public void setBuyPrice(double buyPrice) { this.buyPrice = buyPrice; }

    public Date getCreatedAt() { return createdAt; }
    public String getExchange() { return exchange; }

    public String getItemKey() { return itemKey; }
    public void setItemKey(String itemKey) { this.itemKey = itemKey; }

    public ExchangeInfoItem getExchangeInfo() { return exchangeInfo; }

    public String getCoinName() { return coinName; }
    public void setCoinName(String coinName) { this.coinName = coinName; }

    public double getCurrentPrice() { return currentPrice; }
    public void setCurrentPrice(double currentPrice) { this.currentPrice = currentPrice; }

    public double getCurrentValue() { return currentValue; }
    public void setCurrentValue(double currentValue) { this.currentValue = currentValue; }

    public double getProfitPercent() { return profitPercent; }
    public void setProfitPercent(double profitPercent) { this.profitPercent = profitPercent; }

    public double getProfitAmount() { return profitAmount; }
    public void setProfitAmount(double profitAmount) { this.profitAmount = profitAmount; }

    public double getProfitBtc() { return profitBtc; }
    public void setProfitBtc(double profitBtc) { this.profitBtc = profitBtc; }
}
