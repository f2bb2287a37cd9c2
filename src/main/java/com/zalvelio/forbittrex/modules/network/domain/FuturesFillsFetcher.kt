/*
 * Fetches recent futures fills for a symbol from a public, unsigned endpoint. The URL is the
 * sandbox or live base path plus the symbol and product type, and the call waits the mapper's
 * pause for the trading mode before requesting.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGLastTradesResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTLastTradesRequest
import kotlinx.coroutines.delay

internal class FuturesFillsFetcher(
    private val sandbox: Boolean,
    private val request: KTLastTradesRequest,
    private val mapper: ApiResponseMapper,
) {
    suspend operator fun invoke(): BTGLastTradesResponse {
        val completeUrl = (if (sandbox) "https://api-sandbox-futures.kucoin.com/v1/" else "https://api.bitget.com/api/v2/") + "mix/market/fills?symbol=${request.infoItem.symbol}&productType=${mapper.productTypeOf(request.infoItem)}"
        delay(mapper.getTimeOffset(request.infoItem.tradingMode))
        return mapper.getRequestSettings().getRecentTrades(completeUrl)
    }
}
