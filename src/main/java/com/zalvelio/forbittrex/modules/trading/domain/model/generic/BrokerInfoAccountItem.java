package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * One account of a broker's key: its id, position and label, which markets it may trade, and
 * whether its keys were refused.
 */
public class BrokerInfoAccountItem {
    private String accountId;
    private int accountIndex;
    private String accountLabel;
    private boolean spotEnabled;
    private boolean futuresEnabled;
    private boolean wrongKeys;

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public int getAccountIndex() {
        return accountIndex;
    }

    public void setAccountIndex(int accountIndex) {
        this.accountIndex = accountIndex;
    }

    public void setAccountLabel(String accountLabel) {
        this.accountLabel = accountLabel;
    }

    public void setSpotEnabled(boolean spotEnabled) {
        this.spotEnabled = spotEnabled;
    }

    public void setFuturesEnabled(boolean futuresEnabled) {
        this.futuresEnabled = futuresEnabled;
    }

    public void setWrongKeys(boolean wrongKeys) {
        this.wrongKeys = wrongKeys;
    }
}
