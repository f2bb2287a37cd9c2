package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem

/** Asks to cancel one order. */
class KTCancelOrderRequest(val order: KTOrderDetailItem) : KTGenericRequest()
