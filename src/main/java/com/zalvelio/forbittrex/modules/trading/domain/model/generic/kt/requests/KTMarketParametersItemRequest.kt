package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

/** Asks which trading parameters (leverage, margin mode, ...) one market offers. */
class KTMarketParametersItemRequest(val infoItem: ExchangeInfoItem) : KTGenericRequest()
