package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import java.util.ArrayList;

/**
 * One day's record of a wallet's balance: when it was taken (text in the history's time
 * format), which wallet and account, its total and value in fiat, the coins it held (as
 * "COIN_amount" entries joined by '/', with their prices in currencyAmounts), the futures wallet
 * balance and unrealized profit, and the BTC reference price of that day. A placeholder fills a
 * day with no record of its own.
 */
public class WalletHistoryItem {
    private String timestamp;
    private String walletType;
    private int accountId;
    private boolean placeholder;
    private String baseCurrency;
    private String currency;
    private double totalBalance;
    private double totalFiat;
    private double balanceAmount;
    private String currencyNames;
    private String currencyAmounts;
    private double walletBalance;
    private double unrealizedProfit;
    private ArrayList<CurrencyBalanceItem> balanceItems = new ArrayList<>();

    public WalletHistoryItem() {
    }

    /**
     * A copy of another record; its coin list is a new list holding the same items.
     */
    public WalletHistoryItem(WalletHistoryItem other) {
        this.timestamp = other.timestamp;
        this.walletType = other.walletType;
        this.accountId = other.accountId;
        this.placeholder = other.placeholder;
        this.baseCurrency = other.baseCurrency;
        this.currency = other.currency;
        this.totalBalance = other.totalBalance;
        this.totalFiat = other.totalFiat;
        this.balanceAmount = other.balanceAmount;
        this.currencyNames = other.currencyNames;
        this.currencyAmounts = other.currencyAmounts;
        this.walletBalance = other.walletBalance;
        this.unrealizedProfit = other.unrealizedProfit;
        this.balanceItems = new ArrayList<>(other.balanceItems);
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getWalletType() {
        return walletType;
    }

    public void setWalletType(String walletType) {
        this.walletType = walletType;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public void setPlaceholder(boolean placeholder) {
        this.placeholder = placeholder;
    }

    public void setBaseCurrency(String baseCurrency) {
        this.baseCurrency = baseCurrency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public double getTotalBalance() {
        return totalBalance;
    }

    public void setTotalBalance(double totalBalance) {
        this.totalBalance = totalBalance;
    }

    public double getTotalFiat() {
        return totalFiat;
    }

    public void setTotalFiat(double totalFiat) {
        this.totalFiat = totalFiat;
    }

    public double getBalanceAmount() {
        return balanceAmount;
    }

    public String getCurrencyNames() {
        return currencyNames;
    }

    public void setCurrencyNames(String currencyNames) {
        this.currencyNames = currencyNames;
    }

    public String getCurrencyAmounts() {
        return currencyAmounts;
    }

    public void setCurrencyAmounts(String currencyAmounts) {
        this.currencyAmounts = currencyAmounts;
    }

    public void setWalletBalance(double walletBalance) {
        this.walletBalance = walletBalance;
    }

    public void setUnrealizedProfit(double unrealizedProfit) {
        this.unrealizedProfit = unrealizedProfit;
    }

    public void setBalanceAmount(double balanceAmount) {
        this.balanceAmount = balanceAmount;
    }

    public ArrayList<CurrencyBalanceItem> getBalanceItems() {
        return balanceItems;
    }

    public double getWalletBalance() {
        return walletBalance;
    }

    public double getUnrealizedProfit() {
        return unrealizedProfit;
    }
}
