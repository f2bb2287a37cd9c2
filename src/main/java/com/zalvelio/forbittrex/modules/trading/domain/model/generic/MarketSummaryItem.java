/*
 * Carries a market's ticker summary: bid, ask, last, high, low, previous-day price, volumes and
 * open order counts come from Gson-mapped capitalized JSON keys, while display and instrument
 * details are written through setters. The display side keeps a currency code, a long name, a fiat
 * value, pretty market names and a tag, alongside a price increment and a maximum decimal count.
 * Several flags describe the contract kind (inverse futures, inverse perpetual, USDT perpetual)
 * and whether the title is the symbol.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import com.google.gson.annotations.SerializedName;

public class MarketSummaryItem {

    /* Fields */
    @SerializedName("Ask")
    double ask;

    @SerializedName("BaseVolume")
    double baseVolume;

    @SerializedName("Bid")
    double bid;

    @SerializedName("Created")
    String created;

    @SerializedName("MarketName")
    String marketName;

    /**
     * Written by both setCurrency and setCurrencyCode, so whichever is called last decides what
     * getCurrency returns.
     */
    String currency;

    String currencyLong;

    double fiatValue;

    @SerializedName("High")
    double high;

    /**
     * Only read by isIncrementNotAvailable; no method in this class sets it, so it stays false
     * unless deserialization fills it under its field name.
     */
    boolean incrementNotAvailable;

    private ExchangeInfoItem infoItem;

    double indexPrice;

    String instrumentId;

    @SerializedName("Last")
    double last;

    @SerializedName("Low")
    double low;

    double markPrice;

    /**
     * name is separate from marketName: setName and getName use this field, while the MarketName
     * key and setMarketName use the other.
     */
    String name;

    @SerializedName("OpenBuyOrders")
    int openBuyOrders;

    @SerializedName("OpenSellOrders")
    int openSellOrders;

    @SerializedName("PrevDay")
    double prevDay;

    /**
     * priceIncrement and priceMaxDecimals both default to 0 until their setters run, so readers
     * see 0 for a market whose precision was never filled.
     */
    double priceIncrement;

    int priceMaxDecimals;

    String symbol;

    @SerializedName("TimeStamp")
    String timestamp;

    String tradingMarket;

    @SerializedName("Volume")
    double volume;

    boolean withNotMainTradingMarket;

    /**
     * Defaults to false; its setter setFiatMarketInverted and getter isFiatMarketInverted both
     * drop the leading "is" of the field name.
     */
    boolean isFiatMarketInverted = false;

    /**
     * Has only the getter isTitleIsSymbol here and defaults to false.
     */
    boolean titleIsSymbol;

    /**
     * Starts as an empty string, like prettyMarket and marketTag below, so their getters return ""
     * rather than null before any setter runs.
     */
    String prettyTradingMarket = "";

    String prettyMarket = "";

    String marketTag = "";

    /**
     * The three contract-kind flags are only read here; no method of this class sets them, so they
     * remain false unless deserialization fills them by field name.
     */
    boolean isInverseFutures;

    boolean isInversePerpetual;


    boolean isUSDTPerpetual;


    public boolean isTitleIsSymbol() {
        return titleIsSymbol;
    }

    public boolean isUSDTPerpetual() {
        return isUSDTPerpetual;
    }

    public boolean isWithNotMainTradingMarket() {
        return withNotMainTradingMarket;
    }

    // setters

    public void setAsk(double ask) {
        this.ask = ask;
    }

    public void setBaseVolume(double baseVolume) {
        this.baseVolume = baseVolume;
    }

    public void setBid(double bid) {
        this.bid = bid;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setCurrencyLong(String currencyLong) {
        this.currencyLong = currencyLong;
    }

    public void setFiatMarketInverted(boolean fiatMarketInverted) {
        isFiatMarketInverted = fiatMarketInverted;
    }

    public void setFiatValue(double fiatValue) {
        this.fiatValue = fiatValue;
    }

    public void setHigh(double high) {
        this.high = high;
    }

    public void setInfoItem(ExchangeInfoItem infoItem) {
        this.infoItem = infoItem;
    }

    public void setLast(double last) {
        this.last = last;
    }

    public void setLow(double low) {
        this.low = low;
    }

    public void setMarketName(String marketName) {
        this.marketName = marketName;
    }

    public void setMarketTag(String marketTag) {
        this.marketTag = marketTag;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOpenBuyOrders(int openBuyOrders) {
        this.openBuyOrders = openBuyOrders;
    }

    public void setOpenSellOrders(int openSellOrders) {
        this.openSellOrders = openSellOrders;
    }

    public void setPrettyMarket(String prettyMarket) {
        this.prettyMarket = prettyMarket;
    }

    public void setPrettyTradingMarket(String prettyTradingMarket) {
        this.prettyTradingMarket = prettyTradingMarket;
    }

    public void setPrevDay(double prevDay) {
        this.prevDay = prevDay;
    }

    public void setPriceIncrement(double priceIncrement) {
        this.priceIncrement = priceIncrement;
    }

    public void setPriceMaxDecimals(int priceMaxDecimals) {
        this.priceMaxDecimals = priceMaxDecimals;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public double getAsk() {
        return ask;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public double getBaseVolume() {
        return baseVolume;
    }

    public void setTradingMarket(String tradingMarket) {
        this.tradingMarket = tradingMarket;
    }

    public double getBid() {
        return bid;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    public String getCurrency() {
        return currency;
    }

    public void setWithNotMainTradingMarket(boolean withNotMainTradingMarket) {
        this.withNotMainTradingMarket = withNotMainTradingMarket;
    }

    // getters

    public String getCurrencyLong() {
        return currencyLong;
    }

    public double getFiatValue() {
        return fiatValue;
    }

    public double getHigh() {
        return high;
    }

    public ExchangeInfoItem getInfoItem() {
        return infoItem;
    }

    /**
     * instrumentId has no setter here and no key annotation, so it stays null unless Gson's
     * default naming finds a key named instrumentId.
     */
    public String getInstrumentId() {
        return instrumentId;
    }

    public double getLast() {
        return last;
    }

    public double getLow() {
        return low;
    }

    public String getMarketName() {
        return marketName;
    }

    public String getMarketTag() {
        return marketTag;
    }

    public String getName() {
        return name;
    }

    public String getPrettyMarket() {
        return prettyMarket;
    }

    public String getPrettyTradingMarket() {
        return prettyTradingMarket;
    }

    public double getPrevDay() {
        return prevDay;
    }

    public double getPriceIncrement() {
        return priceIncrement;
    }

    public int getPriceMaxDecimals() {
        return priceMaxDecimals;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getTradingMarket() {
        return tradingMarket;
    }

    public double getVolume() {
        return volume;
    }

    public boolean isFiatMarketInverted() {
        return isFiatMarketInverted;
    }

    public boolean isIncrementNotAvailable() {
        return incrementNotAvailable;
    }

    public boolean isInverseFutures() {
        return isInverseFutures;
    }

    public boolean isInversePerpetual() {
        return isInversePerpetual;
    }

    /** The currency as a plain code, once prefixes and the quote are stripped. */
    public void setCurrencyCode(String currencyCode) {
        // Writes the same field as setCurrency; the only difference is the kind of value callers
        // are expected to pass.
        this.currency = currencyCode;
    }
}
