package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * One stored set of exchange API keys: key, secret and passphrase, the trading mode they are used
 * for, the id of the stored key set (exchangeId) and the broker channel code sent with orders.
 */
public class APICredentials {
    private String apiKey = "";
    private String apiSecret = "";
    private String passphrase = "";
    private String tradingMode = "";
    private int exchangeId;
    private String brokerId = "";

    public APICredentials() {
    }

    public APICredentials(String apiKey, String apiSecret, String passphrase, String tradingMode, int exchangeId) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.passphrase = passphrase;
        this.tradingMode = tradingMode;
        this.exchangeId = exchangeId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public void setApiSecret(String apiSecret) {
        this.apiSecret = apiSecret;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public int getExchangeId() {
        return exchangeId;
    }

    public String getBrokerId() {
        return brokerId;
    }

    public void setBrokerId(String brokerId) {
        this.brokerId = brokerId;
    }

    /**
     * Keys can sign a request only when both the key and the secret are present.
     */
    public boolean isValid() {
        return apiKey != null && !apiKey.isEmpty() && apiSecret != null && !apiSecret.isEmpty();
    }

    /**
     * A private-socket login needs all three: key, secret and passphrase.
     */
    public boolean isComplete() {
        return isValid() && passphrase != null && !passphrase.isEmpty();
    }
}
