package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/**
 * One price level of the order book.
 */
class KTOrderBookEntryItem(val price: Double, val quantity: Double)
