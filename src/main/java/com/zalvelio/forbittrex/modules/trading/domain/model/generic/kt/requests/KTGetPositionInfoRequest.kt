package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

/** Asks for the position and account settings (leverage, margin and position mode) of one futures market. */
class KTGetPositionInfoRequest(val infoItem: ExchangeInfoItem) : KTGenericRequest()
