package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

/** Asks for the order history of one market, or of every market of its trading mode when allSymbols is set. */
class KTClosedOrdersRequest(val infoItem: ExchangeInfoItem, val allSymbols: Boolean = false) : KTGenericRequest() {
    var limit: Int = 100
}
