package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import kotlinx.coroutines.delay

/**
 * While trading is active, callbacks fire only after pollDelayMs; otherwise at once. Suspends the
 * caller.
 */
internal suspend fun WebSocketRepository.notifyOrderDetail(item: KTOrderDetailItem) {
    if (isTradingActive()) {
        delay(pollDelayMs.toLong())
    }
    tradeCallbacks.forEach { it.onOrderDetail(item) }
}
