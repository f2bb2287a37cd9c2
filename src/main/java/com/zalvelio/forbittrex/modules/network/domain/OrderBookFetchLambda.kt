/*
 * Fetches one spot order-book snapshot. It builds the merge-depth URL from the request's symbol,
 * waits the mapper's offset for the request's trading mode, then reads the snapshot through the
 * mapper's request settings.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGOrderBookResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderBookRequest
import kotlinx.coroutines.delay

/**
 * GET /api/v2/spot/market/merge-depth: the spot counterpart of OrderBookCall.
 */
internal object OrderBookFetchLambda {
    suspend operator fun invoke(
        isSandbox: Boolean,
        request: KTOrderBookRequest,
        mapper: ApiResponseMapper
    ): BTGOrderBookResponse {
        val baseUrl = if (isSandbox) "https://openapi-sandbox.kucoin.com/api/v1/" else "https://api.bitget.com/api/v2/"
        // The symbol goes into the query unescaped, so with BTCUSDT the URL ends in
        // symbol=BTCUSDT.
        val sym = request.infoItem.symbol
        // Unsigned, like the futures book.
        val url = baseUrl + "spot/market/merge-depth?precision=scale0&symbol=$sym"
        delay(mapper.getTimeOffset(request.infoItem.tradingMode))
        return mapper.getRequestSettings().getOrderBookSnapshot(url)
    }
}
