package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

/** Asks for the balances of the two coins of one market; futures margin is read for marginMode. */
class KTMarketBalancesRequest(val infoItem: ExchangeInfoItem) : KTGenericRequest() {
    var marginMode: KTMarginModeType? = null
}
