package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

import java.util.SortedMap
import java.util.TreeMap

/**
 * The order book of a market: asks and bids keyed by price.
 */
class KTOrderBookItem(
    val dataAsks: SortedMap<String, KTOrderBookEntryItem> = TreeMap(),
    val dataBids: SortedMap<String, KTOrderBookEntryItem> = TreeMap(),
)
