/*
 * Describes one tradable market: Gson maps capitalized JSON keys such as BaseCurrency, MarketName
 * and Symbol onto the annotated fields, while contract size, maximum margin and multiplier carry
 * no key annotation. An ExchangeInfoItem can be attached with setInfoItem for per-market exchange
 * details. setName writes the same marketName field that the MarketName key fills, so calling it
 * after parsing replaces the parsed name.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import com.google.gson.annotations.SerializedName;

public class MarketItem {


    // fields declaration

    @SerializedName("BaseCurrency")
    String baseCurrency;

    @SerializedName("BaseCurrencyLong")
    String baseCurrencyLong;

    double contractSize;

    @SerializedName("Created")
    String created;

    private ExchangeInfoItem infoItem;

    @SerializedName("IsActive")
    boolean isActive;

    @SerializedName("MarketCurrency")
    String marketCurrency;

    @SerializedName("MarketCurrencyLong")
    String marketCurrencyLong;

    @SerializedName("MarketId")
    String marketId;

    @SerializedName("MarketName")
    String marketName;

    double maxMargin;

    @SerializedName("MinTradeSize")
    double minTradeSize;

    double multiplier;

    @SerializedName("Symbol")
    String symbol;

    /**
     * Starts false and nothing in this class changes it; isContractInMarketName only reads it.
     */
    boolean isContractInMarketName = false;


    // getters

    public String getBaseCurrency() {
        return baseCurrency;
    }

    public ExchangeInfoItem getInfoItem() {
        return infoItem;
    }

    public String getMarketCurrency() {
        return marketCurrency;
    }

    public String getMarketCurrencyLong() {
        return marketCurrencyLong;
    }

    public String getMarketName() {
        return marketName;
    }

    public String getSymbol() {
        return symbol;
    }

    public boolean isContractInMarketName() {
        return isContractInMarketName;
    }


    // setters

    public void setBaseCurrency(String baseCurrency) {
        this.baseCurrency = baseCurrency;
    }

    public void setInfoItem(ExchangeInfoItem infoItem) {
        this.infoItem = infoItem;
    }

    public void setMarketCurrency(String marketCurrency) {
        this.marketCurrency = marketCurrency;
    }

    public void setMarketCurrencyLong(String marketCurrencyLong) {
        this.marketCurrencyLong = marketCurrencyLong;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    /** The name a market is listed under. */
    public void setName(String name) {
        this.marketName = name;
    }
}
