package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * The balances of the virtual (demo) wallet.
 */
public class VirtualBalanceResponse extends GenericBalanceResponse {
}
