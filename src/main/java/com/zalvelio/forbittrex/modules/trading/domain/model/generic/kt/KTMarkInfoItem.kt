package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/**
 * Mark and index price of a futures market, its funding rate and the next funding time (ms).
 */
class KTMarkInfoItem(
    val symbol: String? = null,
    val markPrice: Double = 0.0,
    val indexPrice: Double = 0.0,
    val fundingRate: Double = 0.0,
    val nextFundingTime: Long = 0,
    val predictedFundingRate: Double = 0.0,
)
