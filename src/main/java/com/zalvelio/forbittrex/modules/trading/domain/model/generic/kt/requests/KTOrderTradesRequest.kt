package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem

/** Asks for the fills of one order, at most limit of them. */
class KTOrderTradesRequest(val infoItem: ExchangeInfoItem, val order: KTOrderDetailItem) : KTGenericRequest() {
    var limit: Int = 100
}
