/*
 * Starts public market web-socket updates for one exchange item by handing the item and the public
 * endpoint to startMarketWSUpdates.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import app.util.FormatUtils
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

internal fun WebSocketRepository.connectPublicSocket(item: ExchangeInfoItem) {
    val tradingMode = item.tradingMode
    val url = "wss://ws.bitget.com/v2/ws/public"
    if (FormatUtils.isNotEmpty(url)) {
        startMarketWSUpdates(item, url)
    }
}
