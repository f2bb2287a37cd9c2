package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/**
 * The balances of the current market's coins: main is the quote (trading) coin, base the base
 * coin; either is null when the account holds none.
 */
class KTMarketBalancesItem(
    val main: KTMarketBalanceItem? = null,
    val base: KTMarketBalanceItem? = null,
)
