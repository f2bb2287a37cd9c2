/*
 * Opens the private trading web socket for the given trading mode by passing it and the private
 * endpoint to startTradingModeWS.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import app.util.FormatUtils

internal fun WebSocketRepository.connectPrivateSocket(tradingMode: String) {
    val url = "wss://ws.bitget.com/v2/ws/private"
    if (FormatUtils.isNotEmpty(url)) {
        startTradingModeWS(tradingMode, url)
    }
}
