/*
 * Fetches candle history for one symbol with an unsigned GET, after waiting the mapper's delay for
 * the symbol's trading mode. The query parameters go into a sorted map, and the mapper turns them
 * into a query string. The request settings object sends the finished URL and returns the parsed
 * response.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGHistoryTicksResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTKlinesRequest
import app.util.FormatUtils
import kotlinx.coroutines.delay

internal object KlinesCall {
    suspend operator fun invoke(
        isSandbox: Boolean,
        request: KTKlinesRequest,
        mapper: ApiResponseMapper
    ): BTGHistoryTicksResponse {
        val baseUrl = if (isSandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"

        // A sorted map iterates keys alphabetically, so the parameters come out in the same order
        // whatever order they are put in.
        val queryParams = sortedMapOf<String, String?>()
        queryParams["symbol"] = request.infoItem.symbol
        queryParams["productType"] = mapper.productTypeOf(request.infoItem)
        queryParams["granularity"] = mapper.toBitgetGranularity(request.interval)
        // limit, startTime and endTime are only added when positive. For example, startTime = 0
        // leaves startTime out of the URL entirely.
        if (request.limit > 0) queryParams["limit"] = FormatUtils.formatIntegerPlain(request.limit)
        if (request.startTime > 0) queryParams["startTime"] = FormatUtils.formatLongPlainValue(request.startTime)
        if (request.endTime > 0) queryParams["endTime"] = FormatUtils.formatLongPlainValue(request.endTime)

        val url = baseUrl + "/api/v2/mix/market/candles?" + mapper.buildQueryString(queryParams, false)
        // The coroutine suspends for this offset before the request is built into a call.
        delay(mapper.getTimeOffset(request.infoItem.tradingMode))
        return mapper.getRequestSettings().getRecentTicks(url)
    }
}
