package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

/** Asks to switch a futures account between hedge and one-way position mode. */
class KTUpdatePositionModeRequest(val infoItem: ExchangeInfoItem, val positionMode: KTPositionModeType) : KTGenericRequest()
