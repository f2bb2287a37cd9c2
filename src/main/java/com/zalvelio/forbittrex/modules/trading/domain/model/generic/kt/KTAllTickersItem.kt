package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/**
 * The tickers of many markets, keyed by symbol and trading mode.
 */
class KTAllTickersItem {
    val tickers: MutableMap<String, KTTicker24hItem> = LinkedHashMap()

    fun addTicker(key: String, item: KTTicker24hItem) {
        tickers[key] = item
    }

    operator fun set(key: String, item: KTTicker24hItem) {
        addTicker(key, item)
    }
}
