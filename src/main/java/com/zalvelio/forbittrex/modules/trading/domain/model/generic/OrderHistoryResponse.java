/*
 * Holds one past order for a history list. The fields with @SerializedName are read from
 * capitalised JSON keys; the others take their own names under Gson's default field naming or are
 * filled through setters. The direction can come from setIsBuy or from setSide, and the later call
 * wins. setFilledAmount derives the remaining quantity from quantity, so setQuantity has to come
 * first.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import com.google.gson.annotations.SerializedName;

public class OrderHistoryResponse {
    /**
     * Gson maps each annotated field to the key in quotes, so the JSON "Commission" fills
     * commission. Renaming the field does not change the key.
     */
    @SerializedName("Commission")
    double commission;
    @SerializedName("Limit")
    double limit;
    @SerializedName("Price")
    double price;
    @SerializedName("PricePerUnit")
    double pricePerUnit;
    double customTotalValue;
    @SerializedName("Quantity")
    double quantity;
    @SerializedName("QuantityRemaining")
    double quantityRemaining;
    double settledValue, contractSize;
    @SerializedName("StopPrice")
    double stopPrice;
    @SerializedName("TimeStamp")
    String timeStamp;
    /**
     * isBuy is written by both setIsBuy and setSide, so whichever runs last decides the direction.
     */
    boolean isBuy, isCanceled, isVirtual, customTotal, totalNotAvailable;
    int customTotalMaxDecimals;
    String clientOrderId, customTotalMarket, leverage, tradingMode, tradingMarket, type, symbol;
    @SerializedName("Exchange")
    String exchange;
    @SerializedName("OrderType")
    String orderType;
    @SerializedName("OrderUuid")
    String orderUuid;
    /**
     * Unlike timeStamp, which is kept as the raw String, this holds a numeric creation time.
     */
    long creationTS;

    ExchangeInfoItem infoItem;

    public void setIsCanceled(boolean canceled) {
        this.isCanceled = canceled;
    }

    public void setClientOrderId(String clientOrderId) {
        this.clientOrderId = clientOrderId;
    }

    public void setCommission(double commission) {
        this.commission = commission;
    }

    public void setCreationTS(long creationTS) {
        this.creationTS = creationTS;
    }

    public void setCustomTotal(boolean isCustom) {
        this.customTotal = isCustom;
    }

    public void setCustomTotalMarket(String customTotalMarket) {
        this.customTotalMarket = customTotalMarket;
    }

    public void setCustomTotalMaxDecimals(int decimals) {
        this.customTotalMaxDecimals = decimals;
    }

    public void setCustomTotalValue(double customTotalValue) {
        this.customTotalValue = customTotalValue;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public void setInfoItem(ExchangeInfoItem infoItem) {
        this.infoItem = infoItem;
    }

    public void setIsBuy(boolean isBuy) {
        this.isBuy = isBuy;
    }

    public void setLimit(double limit) {
        this.limit = limit;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public void setOrderUuid(String orderUuid) {
        this.orderUuid = orderUuid;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setPricePerUnit(double pricePerUnit) {
        this.pricePerUnit = pricePerUnit;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void setQuantityRemaining(double quantityRemaining) {
        this.quantityRemaining = quantityRemaining;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setTradingMarket(String tradingMarket) {
        this.tradingMarket = tradingMarket;
    }

    public void setTradingMode(String tradingMode) {
        this.tradingMode = tradingMode;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setIsVirtual(boolean isVirtual) {
        this.isVirtual = isVirtual;
    }

    public String getClientOrderId() {
        return clientOrderId;
    }

    public double getContractSize() {
        return contractSize;
    }

    public long getCreationTS() {
        return creationTS;
    }

    public String getCustomTotalMarket() {
        return customTotalMarket;
    }

    public int getCustomTotalMaxDecimals() {
        return customTotalMaxDecimals;
    }

    public double getCustomTotalValue() {
        return customTotalValue;
    }

    public String getExchange() {
        return exchange;
    }

    public ExchangeInfoItem getInfoItem() {
        return infoItem;
    }

    public String getLeverage() {
        return leverage;
    }

    public double getLimit() {
        return limit;
    }

    public String getOrderType() {
        return orderType;
    }

    public String getOrderUuid() {
        return orderUuid;
    }

    public double getPrice() {
        return price;
    }

    public double getPricePerUnit() {
        return pricePerUnit;
    }

    public double getQuantity() {
        return quantity;
    }

    public double getStopPrice() {
        return stopPrice;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getTradingMarket() {
        return tradingMarket;
    }

    public String getType() {
        return type;
    }

    public boolean isBrokerOrder() {
        // Matches "brk" anywhere in the client order id, in any case, so both "BRK-1" and "xbrk"
        // count. A null id is never a broker order.
        return (clientOrderId != null && clientOrderId.toLowerCase().contains("brk"));
    }

    public boolean isBuy() {
        return isBuy;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    public boolean isCustomTotal() {
        return customTotal;
    }

    public boolean isVirtual() {
        return isVirtual;
    }

    String marketName, marketCurrency;

    /** Call after setQuantity: what is not filled remains. */
    public void setFilledAmount(double filledAmount) {
        // The remaining quantity is quantity minus filled; for example, 5 − 2 gives 3. If this
        // runs before setQuantity, quantity is still 0, so it gives −2.
        this.quantityRemaining = quantity - filledAmount;
    }

    public void setMarketName(String marketName) {
        this.marketName = marketName;
    }

    public void setMarketCurrency(String marketCurrency) {
        this.marketCurrency = marketCurrency;
    }

    /** "BUY" (any case) makes a buy, any other side a sell. */
    public void setSide(String side) {
        // Calling equalsIgnoreCase on the constant keeps a null side from throwing, so null,
        // "SELL" or any other text all become a sell.
        this.isBuy = "BUY".equalsIgnoreCase(side);
    }
}
