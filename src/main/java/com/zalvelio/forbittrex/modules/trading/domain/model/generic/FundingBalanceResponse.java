package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * The balances of the funding wallet.
 */
public class FundingBalanceResponse extends GenericBalanceResponse {
}
