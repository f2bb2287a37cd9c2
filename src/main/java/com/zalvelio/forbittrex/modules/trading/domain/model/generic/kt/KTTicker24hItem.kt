package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/**
 * The 24 h ticker of one market. changePercent is in percent (2.5 means +2.5 %) and timestamp in
 * milliseconds.
 */
class KTTicker24hItem(
    var symbol: String? = null,
    var high: Double = 0.0,
    var low: Double = 0.0,
    var open: Double = 0.0,
    var lastPrice: Double = 0.0,
    var bid: Double = 0.0,
    var ask: Double = 0.0,
    var quoteVolume: Double = 0.0,
    var baseVolume: Double = 0.0,
    var changePercent: Double = 0.0,
    var timestamp: Long = 0,
) {
    /**
     * Takes a live book update (best bid and ask at eventTime) and returns this ticker.
     */
    fun updateTicker(symbol: String?, bid: Double, ask: Double, eventTime: Long): KTTicker24hItem {
        this.symbol = symbol
        this.bid = bid
        this.ask = ask
        this.timestamp = eventTime
        return this
    }
}
