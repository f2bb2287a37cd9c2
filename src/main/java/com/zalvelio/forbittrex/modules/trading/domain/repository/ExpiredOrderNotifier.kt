package com.zalvelio.forbittrex.modules.trading.domain.repository

import app.util.AppConstants
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import kotlinx.coroutines.delay

/**
 * Only EXPIRED items wait orderBookMinIntervalMs. Every item still reaches onOrderExpired afterwards.
 */
internal suspend fun WebSocketRepository.notifyExpiredOrder(item: KTOrderDetailItem) {
    if (item.status.type == AppConstants.OrderStatusValue.EXPIRED) {
        delay(orderBookMinIntervalMs.toLong())
    }
    tradeCallbacks.forEach { it.onOrderExpired(item) }
}
