package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * The balances of the spot (exchange) wallet of one account.
 */
public class ExchangeBalanceResponse extends GenericBalanceResponse {
    private String accountTypeName;
    private int accountId;

    public void setAccountTypeName(String accountTypeName) {
        this.accountTypeName = accountTypeName;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }
}
