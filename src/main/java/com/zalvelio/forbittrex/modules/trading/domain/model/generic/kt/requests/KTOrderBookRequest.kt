package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

/** Asks for the order book of one market. */
class KTOrderBookRequest(val infoItem: ExchangeInfoItem) : KTGenericRequest()
