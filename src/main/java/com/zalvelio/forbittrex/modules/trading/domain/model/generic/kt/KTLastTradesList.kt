package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/**
 * The recent trades of a market, in the order they were added.
 */
class KTLastTradesList {
    val trades = ArrayList<KTLastTradeItem>()

    fun addTrade(trade: KTLastTradeItem) {
        trades.add(trade)
    }
}
