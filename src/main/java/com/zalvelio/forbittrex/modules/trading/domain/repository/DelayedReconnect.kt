package com.zalvelio.forbittrex.modules.trading.domain.repository

import kotlinx.coroutines.delay

/**
 * Waits POSITION_THROTTLE_MS first. Cancelling the coroutine during the wait skips the reconnect.
 */
internal suspend fun WebSocketRepository.reconnectAfterDelay(tradingMode: String) {
    delay(WebSocketRepository.POSITION_THROTTLE_MS)
    reconnectTradingMode(tradingMode)
}
