/*
 * Fetches candle history for one symbol from a public, unsigned spot candles endpoint. Invoking
 * builds a sorted query from the request, waits the pause the mapper gives for the trading mode,
 * then passes the full URL to the mapper's request settings, which return the parsed response.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGHistoryTicksResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTKlinesRequest
import kotlinx.coroutines.delay
import app.util.FormatUtils

internal class CandlesFetcher(
    private val sandbox: Boolean,
    private val request: KTKlinesRequest,
    private val mapper: ApiResponseMapper,
) {
    suspend operator fun invoke(): BTGHistoryTicksResponse {
        val domain = if (sandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"

        // sortedMapOf orders keys alphabetically, so the query string is stable: with every
        // optional field set it reads endTime, granularity, limit, startTime, symbol.
        val params = sortedMapOf("symbol" to request.infoItem.symbol, "granularity" to mapper.toKlineInterval(request.interval))

        // Only positive values are sent, so a limit, startTime or endTime of 0 leaves that
        // parameter out of the query entirely.
        if (request.limit > 0) params["limit"] = FormatUtils.formatIntegerPlain(request.limit)
        if (request.startTime > 0) params["startTime"] = FormatUtils.formatLongPlainValue(request.startTime)
        if (request.endTime > 0) params["endTime"] = FormatUtils.formatLongPlainValue(request.endTime)

        val completeEndpoint =
            "/api/v2/spot/market/candles?" + mapper.buildQueryString(params, false)
        val completeUrl = domain + completeEndpoint

        // Wait the pause required for this trading mode before hitting the API
        delay(mapper.getTimeOffset(request.infoItem.tradingMode))
        return mapper.getRequestSettings().getHistoryTicks(completeUrl)
    }
}
