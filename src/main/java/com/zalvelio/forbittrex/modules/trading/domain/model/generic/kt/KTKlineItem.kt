package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/**
 * One candle. index is its position in the loaded list, timestamp its open time in milliseconds.
 */
class KTKlineItem(
    val index: Int = 0,
    val high: Double = 0.0,
    val low: Double = 0.0,
    val open: Double = 0.0,
    val close: Double = 0.0,
    val quoteVolume: Double = 0.0,
    val baseVolume: Double = 0.0,
    val timestamp: Long = 0,
)
