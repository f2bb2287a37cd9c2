package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import app.util.AppConstants
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

/** Asks for up to limit candles of one market at one interval, between startTime and endTime (ms). */
class KTKlinesRequest(val infoItem: ExchangeInfoItem, val interval: AppConstants.KlineInterval) : KTGenericRequest() {
    var limit: Int = 100
    var startTime: Long = 0
    var endTime: Long = 0
}
