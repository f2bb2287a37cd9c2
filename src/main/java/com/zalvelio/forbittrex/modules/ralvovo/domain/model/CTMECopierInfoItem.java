package com.zalvelio.forbittrex.modules.ralvovo.domain.model;

/**
 * A copier of copy trading ME: the user's account that copies a master in one trading mode
 * ("EXCHANGE" spot or "FUTURES"), with its trade size, leverage and loss limits, its API key state,
 * and whether it is paused or virtual (paper trading, no key). Read from the copy-trading server as
 * JSON (field names as below); the screens read the same values under several names.
 */
public class CTMECopierInfoItem {
    private String id = "";
    private String alias = "";
    private String masterId = "";
    private String masterAlias = "";
    private String masterK5Value = "";
    private String tradingMode = "FUTURES";
    private boolean existing;
    private boolean virtual;
    private boolean paused;
    private boolean spotEnabled;
    private boolean futuresEnabled = true;
    private CTMECopierBalanceType balanceType = CTMECopierBalanceType.BALANCE_FIXED;
    private double fixedBalance = 10;
    private double balancePercentage;
    private CTMECopierLeverageType leverageType = CTMECopierLeverageType.LEVERAGE_FIXED;
    private double leverage = 1;
    private boolean leverageEnabled = true;
    private double maxOpenFiat = 100;
    private int maxOpenPositions = 5;
    private double maxLossFiat;
    private double maxLossPositionFiat;
    private boolean cancelUnfilled;
    private boolean copyOnFill;
    private String apiKey = "";
    private boolean spotApiValid;
    private boolean futuresApiValid;

    public CTMECopierInfoItem() {
    }

    /** A new copier of a master (not on the server yet). */
    public CTMECopierInfoItem(String masterId, String masterAlias, String masterK5Value, String tradingMode) {
        this.masterId = masterId;
        this.masterAlias = masterAlias;
        this.masterK5Value = masterK5Value;
        setTradingMode(tradingMode);
        this.alias = masterAlias;
    }

    public String getId() {
        return id;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMaster(String masterId, String masterAlias, String masterK5Value) {
        this.masterId = masterId;
        this.masterAlias = masterAlias;
        this.masterK5Value = masterK5Value;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String alias() {
        return alias;
    }

    /** The name the credentials sheet titles the copier with. */
    public String name() {
        return alias;
    }

    public String getMasterName() {
        return masterAlias;
    }

    public String getMasterValue() {
        return masterK5Value;
    }

    public String tradingMode() {
        return tradingMode;
    }

    public void setTradingMode(String tradingMode) {
        this.tradingMode = tradingMode;
        spotEnabled = "EXCHANGE".equals(tradingMode);
        futuresEnabled = !spotEnabled;
    }

    /** On the server already (edited, not added). */
    public boolean isExisting() {
        return existing;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public boolean isVirtualEnabled() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    public boolean getPaused() {
        return paused;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isPauseEnabled() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** Spot copying (spot and futures are exclusive: the copier's trading mode). */
    public boolean getEnableSpotFutures() {
        return spotEnabled;
    }

    public void setEnableSpotFutures(boolean enabled) {
        spotEnabled = enabled;
        if (enabled) {
            tradingMode = "EXCHANGE";
        }
    }

    public boolean getFuturesEnabled() {
        return futuresEnabled;
    }

    public void setFuturesEnabled(boolean enabled) {
        futuresEnabled = enabled;
        if (enabled) {
            tradingMode = "FUTURES";
        }
    }

    public boolean isSpotSelected() {
        return spotEnabled;
    }

    public boolean isSpot() {
        return spotEnabled;
    }

    public boolean isFutures() {
        return futuresEnabled;
    }

    public CTMECopierBalanceType getBalanceType() {
        return balanceType;
    }

    public void setBalanceType(CTMECopierBalanceType balanceType) {
        this.balanceType = balanceType;
    }

    public CTMECopierLeverageType getLeverageType() {
        return leverageType;
    }

    public void setLeverageType(CTMECopierLeverageType leverageType) {
        this.leverageType = leverageType;
    }

    /** Fixed amount per trade (USDT). */
    public double getFiatPerTrade() {
        return fixedBalance;
    }

    public void setFiatPerTrade(double value) {
        fixedBalance = value;
    }

    public double fixedBalance() {
        return fixedBalance;
    }

    public void setFixedBalance(double value) {
        fixedBalance = value;
    }

    public double getBalanceAmount() {
        return fixedBalance;
    }

    public void setBalanceAmount(double value) {
        fixedBalance = value;
    }

    /** Percentage of the balance per trade. */
    public double getBalancePercentage() {
        return balancePercentage;
    }

    public void setBalancePercentage(double value) {
        balancePercentage = value;
    }

    public double customBalance() {
        return balancePercentage;
    }

    public void setCustomBalance(double value) {
        balancePercentage = value;
    }

    public double getBalancePercent() {
        return balancePercentage;
    }

    public double getLeverage() {
        return leverage;
    }

    public void setLeverage(double leverage) {
        this.leverage = leverage;
    }

    public double fixedLeverage() {
        return leverage;
    }

    public void setFixedLeverage(double leverage) {
        this.leverage = leverage;
    }

    public boolean isLeverageEnabled() {
        return leverageEnabled;
    }

    public void setLeverageEnabled(boolean enabled) {
        leverageEnabled = enabled;
    }

    /** Futures copiers trade with leverage. */
    public boolean isLeveraged() {
        return futuresEnabled;
    }

    /** The leverage setting can be applied: the master's, or a fixed one above zero. */
    public boolean isLeverageOk() {
        return leverageType != CTMECopierLeverageType.LEVERAGE_FIXED || leverage > 0;
    }

    public boolean getUsesMasterLeverage() {
        return leverageType == CTMECopierLeverageType.LEVERAGE_MASTER;
    }

    public double getMaxOpenFiat() {
        return maxOpenFiat;
    }

    public void setMaxOpenFiat(double value) {
        maxOpenFiat = value;
    }

    public double maxOpenFiat() {
        return maxOpenFiat;
    }

    public int getMaxOpenPositions() {
        return maxOpenPositions;
    }

    public void setMaxOpenPositions(int value) {
        maxOpenPositions = value;
    }

    public int maxOpenPositions() {
        return maxOpenPositions;
    }

    public double getMaxLossFiat() {
        return maxLossFiat;
    }

    public void setMaxLossFiat(double value) {
        maxLossFiat = value;
    }

    public double maxLossFiat() {
        return maxLossFiat;
    }

    public double getMaxLossPositionFiat() {
        return maxLossPositionFiat;
    }

    public void setMaxLossPositionFiat(double value) {
        maxLossPositionFiat = value;
    }

    public double maxLossPositionFiat() {
        return maxLossPositionFiat;
    }

    public boolean cancelUnfilled() {
        return cancelUnfilled;
    }

    public void setCancelUnfilledAtClose(boolean value) {
        cancelUnfilled = value;
    }

    public boolean copyOnFill() {
        return copyOnFill;
    }

    public void setCopyOnFilled(boolean value) {
        copyOnFill = value;
    }

    /** The start of the API key, "" when none is set. */
    public String getApiKey() {
        return apiKey;
    }

    public String apiKey() {
        return apiKey;
    }

    public boolean isSpotApiValid() {
        return spotApiValid;
    }

    public boolean isFuturesApiValid() {
        return futuresApiValid;
    }

    /** A virtual copier has no API key to show. */
    public boolean isApiKeyHidden() {
        return virtual;
    }

    public boolean getHasApiStatus() {
        return !apiKey.isEmpty();
    }

    /** The key may trade in the copier's mode. */
    public boolean getApiStatusOk() {
        return spotEnabled ? spotApiValid : futuresApiValid;
    }
}
