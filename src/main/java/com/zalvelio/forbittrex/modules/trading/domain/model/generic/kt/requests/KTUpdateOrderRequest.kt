package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem

/** Replaces an order: orderDetail is cancelled, then newOrder is placed. */
class KTUpdateOrderRequest(val orderDetail: KTOrderDetailItem, val newOrder: KTOrderRequest)
