package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

/** Asks for the 24 h ticker of one market. */
class KTTicker24hRequest(val infoItem: ExchangeInfoItem) : KTGenericRequest()
