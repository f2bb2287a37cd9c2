package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/**
 * The price of the latest trade of a market, as pushed by the live feed.
 */
class KTLastTradeValueItem(val price: Double)
