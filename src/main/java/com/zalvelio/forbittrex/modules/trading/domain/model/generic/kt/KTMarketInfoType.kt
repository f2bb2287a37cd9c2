package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/**
 * The facts about a market that the market screen can show.
 */
enum class KTMarketInfoType {
    CURRENCY_NAME,
    QUOTE_CURRENCY,
    VOLUME_24H,
    HIGH_LOW_24H,
}
