/*
 * Holds one broker account's settings: spot and futures switches, new and rebate flags per market,
 * the key id with its wrong and disabled status, an account index and whether the broker is
 * allowed. The String constructor and toString round-trip these eleven values as slash-separated
 * text, in the same order on both sides. The trading-permission and exchange-support flags
 * declared further down are set only through their setters and are not part of that text, so they
 * come back false after a parse.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

public class BrokerInfoItem {

    boolean spotEnabled;
    boolean futuresEnabled;

    /**
     * These four flags have only setters here and are read back only through the text form, at
     * indexes 2 to 5.
     */
    boolean spotIsNew;
    boolean spotIsRebate;

    boolean futuresIsNew;
    boolean futuresIsRebate;

    String apiKeyId;			// Api Key Id

    boolean wrongKeys;			// keys are wrong
    boolean disabled;			// keys are disabled

    /**
     * Written as a plain decimal number in the tenth text field, and overwritten by both
     * setAccountIndex and setCredentialsId.
     */
    int accountIndex;

    boolean brokerAllowed;

    public BrokerInfoItem() {
        super();
    }

    /**
     * Parses the "/"-separated form written by {@link #toString()}.
     */
    public BrokerInfoItem(String data) {
        if (data != null) {
            // The key id must not contain a slash, since split would cut it into extra parts and
            // shift every later field by one.
            String[] parts = data.split("/");
            // Fewer than eleven parts leaves every field at its Java default (false, null, 0);
            // parts beyond the eleventh are ignored.
            if (parts.length >= 11) {
                // Any text other than a case-insensitive true, such as 1 or yes, reads as false.
                spotEnabled = parts[0].equalsIgnoreCase("true");
                futuresEnabled = parts[1].equalsIgnoreCase("true");

                spotIsNew = parts[2].equalsIgnoreCase("true");
                spotIsRebate = parts[3].equalsIgnoreCase("true");

                futuresIsNew = parts[4].equalsIgnoreCase("true");
                futuresIsRebate = parts[5].equalsIgnoreCase("true");

                // The empty part that toString writes for a null key id comes back as an empty
                // string, not null, because split keeps empty parts between slashes.
                apiKeyId = parts[6];
                wrongKeys = parts[7].equalsIgnoreCase("true");
                disabled = parts[8].equalsIgnoreCase("true");

                // Throws NumberFormatException when this part is not an integer, so the
                // constructor fails even though earlier fields were already parsed.
                accountIndex = Integer.valueOf(parts[9]);
                brokerAllowed = parts[10].equalsIgnoreCase("true");
            }
        }
    }

    public int getAccountIndex() {
        return accountIndex;
    }

    public String getApiKeyId() {
        return apiKeyId;
    }

    public boolean isBrokerAllowed() {
        return brokerAllowed;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isFuturesEnabled() {
        return futuresEnabled;
    }

    public boolean isSpotEnabled() {
        return spotEnabled;
    }

    public boolean isWrongKeys() {
        return wrongKeys;
    }

    public void setAccountIndex(int accountIndex) {
        this.accountIndex = accountIndex;
    }

    public void setApiKeyId(String apiKeyId) {
        this.apiKeyId = apiKeyId;
    }

    public void setBrokerAllowed(boolean brokerAllowed) {
        this.brokerAllowed = brokerAllowed;
    }

    public void setFuturesEnabled(boolean futuresEnabled) {
        this.futuresEnabled = futuresEnabled;
    }

    public void setFuturesIsNew(boolean futuresIsNew) {
        this.futuresIsNew = futuresIsNew;
    }

    public void setFuturesIsRebate(boolean futuresIsRebate) {
        this.futuresIsRebate = futuresIsRebate;
    }

    public void setSpotEnabled(boolean spotEnabled) {
        this.spotEnabled = spotEnabled;
    }

    public void setSpotIsNew(boolean spotIsNew) {
        this.spotIsNew = spotIsNew;
    }

    public void setSpotIsRebate(boolean spotIsRebate) {
        this.spotIsRebate = spotIsRebate;
    }

    public void setWrongKeys(boolean wrongKeys) {
        this.wrongKeys = wrongKeys;
    }

    @Override
    public String toString() {
        // Example with only spot enabled, key id k1, index 3 and broker allowed:
        // true/false/false/false/false/false/k1/false/false/3/true. A null key id becomes an empty
        // part.
        String result = "";
        result += spotEnabled ? "true" : "false"; result += "/";
        result += futuresEnabled ? "true" : "false"; result += "/";

        result += spotIsNew ? "true" : "false"; result += "/";
        result += spotIsRebate ? "true" : "false"; result += "/";

        result += futuresIsNew ? "true" : "false"; result += "/";
        result += futuresIsRebate ? "true" : "false"; result += "/";

        result += apiKeyId != null ? apiKeyId : ""; result += "/";
        result += wrongKeys ? "true" : "false"; result += "/";
        result += disabled ? "true" : "false"; result += "/";

        result += accountIndex; result += "/";
        result += brokerAllowed ? "true" : "false";
        return result;
    }

    // What the account's key may do, from its permissions; kept beside the stored fields above.
    boolean spotTradeEnabled, spotOrdersEnabled, futuresTradeEnabled, futuresOrdersEnabled;
    // What the exchange supports for this account.
    boolean spotSupported, marginSupported, futuresSupported, stopOrdersSupported, orderBookSupported,
            openOrdersSupported, withdrawSupported;

    /**
     * Returns the key id, the same value getAccountLabel gives, so id and label never differ.
     */
    public String getAccountId() {
        return apiKeyId;
    }

    public String getAccountLabel() {
        return apiKeyId;
    }

    /** The stored credentials' id is the account's index. */
    public void setCredentialsId(int credentialsId) {
        this.accountIndex = credentialsId;
    }

    public void setSpotTradeEnabled(boolean spotTradeEnabled) {
        this.spotTradeEnabled = spotTradeEnabled;
    }

    public void setSpotOrdersEnabled(boolean spotOrdersEnabled) {
        this.spotOrdersEnabled = spotOrdersEnabled;
    }

    public void setFuturesTradeEnabled(boolean futuresTradeEnabled) {
        this.futuresTradeEnabled = futuresTradeEnabled;
    }

    public void setFuturesOrdersEnabled(boolean futuresOrdersEnabled) {
        this.futuresOrdersEnabled = futuresOrdersEnabled;
    }

    public void setSpotSupported(boolean spotSupported) {
        this.spotSupported = spotSupported;
    }

    public void setMarginSupported(boolean marginSupported) {
        this.marginSupported = marginSupported;
    }

    public void setFuturesSupported(boolean futuresSupported) {
        this.futuresSupported = futuresSupported;
    }

    public void setStopOrdersSupported(boolean stopOrdersSupported) {
        this.stopOrdersSupported = stopOrdersSupported;
    }

    public void setOrderBookSupported(boolean orderBookSupported) {
        this.orderBookSupported = orderBookSupported;
    }

    public void setOpenOrdersSupported(boolean openOrdersSupported) {
        this.openOrdersSupported = openOrdersSupported;
    }

    public void setWithdrawSupported(boolean withdrawSupported) {
        this.withdrawSupported = withdrawSupported;
    }
}
