package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

/** Asks for the recent trades of one market. */
class KTLastTradesRequest(val infoItem: ExchangeInfoItem) : KTGenericRequest()
