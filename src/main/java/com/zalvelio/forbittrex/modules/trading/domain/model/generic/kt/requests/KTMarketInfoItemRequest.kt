package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

/** Asks which facts about one market are shown. */
class KTMarketInfoItemRequest(val infoItem: ExchangeInfoItem) : KTGenericRequest()
