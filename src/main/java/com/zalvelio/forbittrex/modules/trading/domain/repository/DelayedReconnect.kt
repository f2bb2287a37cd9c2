package com.zalvelio.forbittrex.modules.trading.domain.repository

import kotlinx.coroutines.delay

/**
 * Waits positionThrottleMs first. Cancelling the coroutine during the wait skips the reconnect.
 */
internal suspend fun WebSocketRepository.reconnectAfterDelay(tradingMode: String) {
    delay(positionThrottleMs.toLong())
    reconnectTradingMode(tradingMode)
}
