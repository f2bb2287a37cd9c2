package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

/** Asks for the open orders of one market, or of every market of its trading mode when allSymbols is set. */
class KTOpenOrdersRequest(val infoItem: ExchangeInfoItem, val allSymbols: Boolean = false) : KTGenericRequest()
