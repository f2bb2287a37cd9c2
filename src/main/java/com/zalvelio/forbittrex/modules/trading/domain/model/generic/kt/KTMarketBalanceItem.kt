package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/**
 * The balance of one coin of the current market: available and locked (in orders) amounts.
 */
class KTMarketBalanceItem(
    val symbol: String,
    val cryptoName: String,
    val logoKey: String,
    val available: Double,
    val locked: Double,
)
