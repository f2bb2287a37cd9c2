package com.zalvelio.forbittrex.modules.settings.domain.model;

/**
 * Whether the API key of one account works for one market section (e.g. EXCHANGE, FUTURES).
 */
public class APIKeyStatus {
    private final int accountId;
    private final String marketName;
    private final boolean enabled;

    public APIKeyStatus(int accountId, String marketName, boolean enabled) {
        this.accountId = accountId;
        this.marketName = marketName;
        this.enabled = enabled;
    }

    public int getAccountId() {
        return accountId;
    }

    public String getMarketName() {
        return marketName;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
