package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * Describes one order's details and fill state, filled through setters. It can derive two values:
 * the comparison sign shown with a stop price, and a total value. updateStopSign reads stopPrice,
 * side and type, so it should run after those setters. updateTotal reads averagePrice, price,
 * quantity and contractSize, so it must run after them. Neither result updates itself when those
 * fields change later.
 */
public class OrderDetailResponse {
    /**
     * When contractSize is positive, updateTotal multiplies by it; a value of 0 means the quantity
     * is already in units.
     */
    double btcValue, contractSize, customTotalValue, leverage, limit, pegOffsetValue, price, quantity, quantityFilled, quantityRemaining, stopPrice;
    String closedDate, clientOrderId, customTotalMarket, openedDate, orderUuid, tradingMode, tradingMarket, symbol, market, side, stopSign, type;
    boolean  isCanceled, isOpen, isPartiallyFilled;
    ExchangeInfoItem infoItem;

    public void setIsCanceled(boolean canceled) {
        this.isCanceled = canceled;
    }

    public void setClientOrderId(String clientOrderId) {
        this.clientOrderId = clientOrderId;
    }

    public void setClosedDate(String closedDate) {
        this.closedDate = closedDate;
    }

    public void setCustomTotalMarket(String customTotalMarket) {
        this.customTotalMarket = customTotalMarket;
    }

    public void setCustomTotalValue(double customTotalValue) {
        this.customTotalValue = customTotalValue;
    }

    public void setLimit(double limit) {
        this.limit = limit;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public void setIsOpen(boolean open) {
        this.isOpen = open;
    }

    public void setOpenedDate(String openedDate) {
        this.openedDate = openedDate;
    }

    public void setOrderUuid(String orderUuid) {
        this.orderUuid = orderUuid;
    }

    public void setIsPartiallyFilled(boolean partiallyFilled) {
        this.isPartiallyFilled = partiallyFilled;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void setQuantityFilled(double quantityFilled) {
        this.quantityFilled = quantityFilled;
    }

    public void setQuantityRemaining(double quantityRemaining) {
        this.quantityRemaining = quantityRemaining;
    }

    public void setSide(String side) {
        this.side = side;
    }

    public void setStopPrice(double stopPrice) {
        this.stopPrice = stopPrice;
    }

    public void setStopSign(String stopSign) {
        this.stopSign = stopSign;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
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

    /**
     * Picks the trigger comparison ">=" or "<=" for the stop price from the side and the order
     * type. For example, a sell STOP_LOSS with stop 90 gets "<=", which reads as a trigger at
     * price <= 90.
     */
    public void updateStopSign() {
        String stopSign = "";
        // With no positive stop price the sign stays empty, and so it does for a null type or a
        // type not listed below.
        if (getStopPrice() > 0d){
            // Here the side counts as a buy whenever its lowercase text contains "buy". isBuy()
            // below accepts only an exact "buy", in any case, so a side such as "Buy_Market"
            // passes here but not there.
            boolean isBuy = (this.side != null && this.side.toLowerCase().contains("buy"));
            String type = getType();
            if (type != null) {
                if (isBuy) {
                    // For buy orders, a stop loss and a trailing stop trigger at or above the
                    // stop, and a take profit at or below it. Type names are compared
                    // case-insensitively.
                    if (type.equalsIgnoreCase("STOP_LOSS") || type.equalsIgnoreCase("STOP_LOSS_LIMIT")) stopSign = ">=";
                    else if (type.equalsIgnoreCase("TAKE_PROFIT") || type.equalsIgnoreCase("TAKE_PROFIT_LIMIT")) stopSign = "<=";
                    else if (type.equalsIgnoreCase("TRAILING_STOP")) stopSign = ">=";
                } else {
                    // Sell orders mirror the buy table, so each ">=" becomes "<=" and each "<="
                    // becomes ">=".
                    if (type.equalsIgnoreCase("STOP_LOSS") || type.equalsIgnoreCase("STOP_LOSS_LIMIT")) stopSign = "<=";
                    else if (type.equalsIgnoreCase("TAKE_PROFIT") || type.equalsIgnoreCase("TAKE_PROFIT_LIMIT")) stopSign = ">=";
                    else if (type.equalsIgnoreCase("TRAILING_STOP")) stopSign = "<=";
                }
            }
        }
        // The field is always overwritten, so a sign left from an earlier call is cleared once the
        // stop price or type no longer matches.
        this.stopSign = stopSign;
    }

    public String getClientOrderId() {
        return clientOrderId;
    }

    public double getContractSize() {
        return contractSize;
    }

    public String getCustomTotalMarket() {
        return customTotalMarket;
    }

    public double getCustomTotalValue() {
        return customTotalValue;
    }

    public ExchangeInfoItem getInfoItem() {
        return infoItem;
    }

    public double getLeverage() {
        return leverage;
    }

    public double getLimit() {
        return limit;
    }

    public String getMarket() {
        return market;
    }

    public String getOpenedDate() {
        return openedDate;
    }

    public String getOrderUuid() {
        return orderUuid;
    }

    public double getPegOffsetValue() {
        return pegOffsetValue;
    }

    public double getPrice() {
        return price;
    }

    public double getQuantity() {
        return quantity;
    }

    public double getQuantityFilled() {
        return quantityFilled;
    }

    public double getQuantityRemaining() {
        return quantityRemaining;
    }

    public String getSide() {
        return side;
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

    public String getTradingMarket() {
        return tradingMarket;
    }

    public String getTradingMode() {
        return tradingMode;
    }

    public String getType() {
        return type;
    }

    public boolean isBuy() {
        return (this.side != null && this.side.equalsIgnoreCase("buy"));
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public boolean isPartiallyFilled() {
        return isPartiallyFilled;
    }

    /**
     * Execution fields. getPricePerUnit prefers averagePrice once it is positive, and updateTotal
     * stores its result in total.
     */
    double averagePrice, commission, executedQuantity, total;
    String currency, updatedDate, executedQuantityCurrency;

    public void setAveragePrice(double averagePrice) {
        this.averagePrice = averagePrice;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setUpdatedDate(String updatedDate) {
        this.updatedDate = updatedDate;
    }

    public void setExecutedQuantity(double executedQuantity) {
        this.executedQuantity = executedQuantity;
    }

    public void setExecutedQuantityCurrency(String executedQuantityCurrency) {
        this.executedQuantityCurrency = executedQuantityCurrency;
    }

    public double getCommission() {
        return commission;
    }

    public void setCommission(double commission) {
        this.commission = commission;
    }

    /**
     * The price one unit was traded at: the average fill price once there is one, else the order
     * price.
     */
    public double getPricePerUnit() {
        // With an average of 0 and a price of 50 this gives 50; once an average of 48 is set, it
        // gives 48.
        return averagePrice > 0 ? averagePrice : price;
    }

    /**
     * Call after the prices and quantity are set: total = price per unit times quantity, times the
     * contract size when the order is in contracts.
     */
    public void updateTotal() {
        // For example, a price per unit of 50 and a quantity of 3 give 150, and a contractSize of
        // 10 makes the total 1500. Any contract size of 0 or less leaves the total at 150.
        double value = getPricePerUnit() * quantity;
        total = contractSize > 0 ? value * contractSize : value;
    }

    public double getTotal() {
        return total;
    }
}
