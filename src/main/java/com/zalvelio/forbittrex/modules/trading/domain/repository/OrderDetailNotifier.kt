package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import kotlinx.coroutines.delay

/**
 * While trading is active, callbacks fire only after ORDER_POLL_DELAY_MS; otherwise at once. Suspends the
 * caller.
 */
internal suspend fun WebSocketRepository.notifyOrderDetail(item: KTOrderDetailItem) {
    if (tradingActive) {
        delay(WebSocketRepository.ORDER_POLL_DELAY_MS)
    }
    tradeCallbacks.forEach { it.onOrderDetail(item) }
}
