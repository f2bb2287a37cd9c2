/*
 * Fetches recent spot fills for a symbol from a public, unsigned endpoint. It picks the sandbox or
 * live base path, waits the mapper's pause for the trading mode, then passes the URL to the
 * mapper's request settings.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGLastTradesResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTLastTradesRequest
import kotlinx.coroutines.delay

internal class SpotFillsFetcher(
    private val sandbox: Boolean,
    private val request: KTLastTradesRequest,
    private val mapper: ApiResponseMapper,
) {
    suspend operator fun invoke(): BTGLastTradesResponse {
        val completeUrl = (if (sandbox) "https://openapi-sandbox.kucoin.com/api/v1/" else "https://api.bitget.com/api/v2/") + "spot/market/fills?symbol=${request.infoItem.symbol}"
        delay(mapper.getTimeOffset(request.infoItem.tradingMode))
        return mapper.getRequestSettings().getLastTrades(completeUrl)
    }
}
