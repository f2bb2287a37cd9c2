package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/**
 * Which facts about a market are shown, in order.
 */
class KTMarketInfoItem(val types: ArrayList<KTMarketInfoType>)
