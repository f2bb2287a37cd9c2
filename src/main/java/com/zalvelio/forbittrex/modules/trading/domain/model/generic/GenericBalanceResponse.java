/*
 * Holds a wallet's per-currency balances, read by Gson from the "balances" key, along with stored
 * totals and the choices that govern how a total is computed. getWalletTotal prices one component
 * of every balance, picked by walletType, at the MarketStatsStore price for tradingMode, and sums
 * the results. getWalletTotalInBtc and getWalletValueInBaseCurrency convert that sum, while
 * getSelectedTotalValue only returns one of the two stored totals. Set balances, walletType and
 * tradingMode before asking for computed totals, as each call reprices from the current market
 * data.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import com.google.gson.annotations.SerializedName;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;

import java.util.ArrayList;

import app.util.AppConstants;
import app.util.FormatUtils;
import app.util.MarketStatsStore;

public class GenericBalanceResponse {
    /**
     * Null until set or deserialized; getWalletTotal loops over it directly, so it needs a list
     * there, and an empty list gives 0.
     */
    @SerializedName("balances")
    private ArrayList<CurrencyBalanceItem> balances;
    private double totalValue = 0;
    private double totalFiatValue = 0;
    private String walletTotalCurrency = "";
    private String fiatSymbol = "";
    private boolean optionsAvailable = false;
    private String selectedWalletTotalCurrency  = "";
    private String tradingMode = "EXCHANGE";
    private AppConstants.ExtraType walletType = AppConstants.ExtraType.BALANCE_WALLET;
    private String totalInstrumentId;
    /**
     * Returns the stored list itself, so changes made through it alter this response.
     */
    public ArrayList getBalances() {
        return balances;
    }

    public void setBalances(ArrayList balances) {
        this.balances = balances;
    }

    public double getTotalValue() {
        return totalValue;
    }

    public double getTotalFiatValue() {
        return totalFiatValue;
    }

    public String getTotalInstrumentId() {
        return totalInstrumentId;
    }

    public AppConstants.ExtraType getWalletType() {
        return walletType;
    }

    public void setWalletType(AppConstants.ExtraType walletType) {
        this.walletType = walletType;
    }

    public void setTotalValue(double totalValue) {
        this.totalValue = totalValue;
    }

    public void setTotalFiatValue(double totalFiatValue) {
        this.totalFiatValue = totalFiatValue;
    }

    public String getWalletTotalCurrency() {
        return walletTotalCurrency;
    }

    public void setWalletTotalCurrency(String walletTotalCurrency) {
        this.walletTotalCurrency = walletTotalCurrency;
    }

    public String getSelectedWalletTotalCurrency() {
        return selectedWalletTotalCurrency;
    }

    public void setSelectedWalletTotalCurrency(String selectedWalletTotalCurrency) {
        this.selectedWalletTotalCurrency = selectedWalletTotalCurrency;
    }

    public String getFiatSymbol() {
        return fiatSymbol;
    }

    public void setFiatSymbol(String fiatSymbol) {
        this.fiatSymbol = fiatSymbol;
    }

    /**
     * Picks a stored total without converting it: totalFiatValue when FormatUtils.isFiatCurrency
     * accepts the selected currency, totalValue otherwise.
     */
    public double getSelectedTotalValue() {
        double toReturn = 0;
        if(FormatUtils.isFiatCurrency(selectedWalletTotalCurrency)) {
            toReturn = totalFiatValue;
        } else {
            toReturn = totalValue;
        }
        return toReturn;
    }

    public boolean isOptionsAvailable() {
        return optionsAvailable;
    }

    public void setOptionsAvailable(boolean optionsAvailable) {
        this.optionsAvailable = optionsAvailable;
    }

    public void setTradingMode(String tradingMode) {
        this.tradingMode = tradingMode;
    }

    /**
     * Divides by the BTC price only when the selected currency is "BTC", ignoring case; any other
     * selection returns the plain wallet total. selectedWalletTotalCurrency must not be null,
     * since equalsIgnoreCase is called on it.
     */
    public double getWalletTotalInBtc() {
        double walletTotal = getWalletTotal();
        if(selectedWalletTotalCurrency.equalsIgnoreCase("BTC")) {
            double btcValue = MarketStatsStore.getBtcPrice(this.tradingMode, true);
            return FormatUtils.divideScaled(walletTotal, btcValue);
        }
        return walletTotal;
    }

    public double getWalletValueInBaseCurrency() {
        // Scales the wallet total, computed afresh by getWalletTotal, by the fiat rate held by the
        // CurrenciesRepository singleton.
        double btcPrice = CurrenciesRepository.getInstance().getFiatRate();
        return FormatUtils.multiplyScaled(getWalletTotal(), btcPrice);
    }

    // Suma el valor de los balances segun el tipo de wallet seleccionado, multiplicado por el precio
    // de mercado correspondiente segun tradingMode.
    public double getWalletTotal() {
        double total = 0;
        // Each wallet type sums a different balance component, priced by the item's currency at
        // the current mode's price.
        switch (walletType) {
            case AVAILABLE_WALLET:
                for (CurrencyBalanceItem item : balances) {
                    total += FormatUtils.multiplyScaled(item.getAvailable(),
                            MarketStatsStore.getPrice(item.getCurrency(), tradingMode));
                }
                break;
            case WITHDRAWABLE_WALLET:
                for (CurrencyBalanceItem item : balances) {
                    total += FormatUtils.multiplyScaled(item.getAvailableWithdraw(),
                            MarketStatsStore.getPrice(item.getCurrency(), tradingMode));
                }
                break;
            case TRADE_WALLET:
                for (CurrencyBalanceItem item : balances) {
                    total += FormatUtils.multiplyScaled(item.getPositionMargin(),
                            MarketStatsStore.getPrice(item.getCurrency(), tradingMode));
                }
                break;
            case UPNL_WALLET:
                for (CurrencyBalanceItem item : balances) {
                    total += FormatUtils.multiplyScaled(item.getUnrealizedPnl(),
                            MarketStatsStore.getPrice(item.getCurrency(), tradingMode));
                }
                break;
            case BALANCE_WALLET:
                for (CurrencyBalanceItem item : balances) {
                    double balance = item.getBalance();
                    total += FormatUtils.multiplyScaled(balance,
                            MarketStatsStore.getPrice(item.getCurrency(), tradingMode));

                    // The full balance view also counts any positive trading market balance,
                    // priced by the item's trading market instead of its currency.
                    if (item.getTradingMarketBalance() > 0) {
                        total += FormatUtils.multiplyScaled(item.getTradingMarketBalance(),
                                MarketStatsStore.getPrice(item.getTradingMarket(), tradingMode));
                    }
                }
                break;
        }
        // A wallet type without a case leaves the total at 0.
        return total;
    }
}
