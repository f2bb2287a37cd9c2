package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/**
 * One recent trade of a market, price and size as the exchange sent them, time in milliseconds.
 */
class KTLastTradeItem(
    val price: String?,
    val size: String?,
    val isBuy: Boolean,
    val timestamp: Long,
)
