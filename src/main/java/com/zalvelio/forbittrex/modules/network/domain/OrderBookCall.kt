/*
 * Fetches an order-book snapshot for one symbol with an unsigned GET, after the mapper's per-mode
 * delay. The query is written inline instead of going through buildQueryString.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGOrderBookResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderBookRequest
import kotlinx.coroutines.delay

internal object OrderBookCall {
    suspend operator fun invoke(
        isSandbox: Boolean,
        request: KTOrderBookRequest,
        mapper: ApiResponseMapper
    ): BTGOrderBookResponse {
        // Both base URLs already end in a path segment and a slash, so only the relative path is
        // appended.
        val baseUrl = if (isSandbox) "https://api-sandbox-futures.kucoin.com/v1/" else "https://api.bitget.com/api/v2/"
        val sym = request.infoItem.symbol
        val pt = mapper.productTypeOf(request.infoItem)
        // precision is fixed to scale0 for every request.
        val url = baseUrl + "mix/market/merge-depth?precision=scale0&productType=$pt&symbol=$sym"
        delay(mapper.getTimeOffset(request.infoItem.tradingMode))
        return mapper.getRequestSettings().getOrderBookSnapshot(url)
    }
}
