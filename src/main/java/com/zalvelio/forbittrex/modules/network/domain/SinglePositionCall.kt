/*
 * Fetches the position for one symbol with a signed GET, built the same way as the account lookup.
 * It builds a sorted query of symbol, product type and uppercased margin coin. The pre-hash joins
 * timestamp, method, path and query, and the mapper signs it. The client call then passes the key,
 * signature, timestamp and passphrase.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGFuturesSinglePositionResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTGetPositionInfoRequest

/**
 * GET /api/v2/mix/position/single-position
 */
internal object SinglePositionCall {

    suspend operator fun invoke(
        isSandbox: Boolean,
        request: KTGetPositionInfoRequest,
        mapper: ApiResponseMapper
    ): BTGFuturesSinglePositionResponse {
        val baseUrl = if (isSandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"

        val queryParams = sortedMapOf<String, String?>()
        queryParams["symbol"] = request.infoItem.symbol
        queryParams["productType"] = mapper.productTypeOf(request.infoItem)
        queryParams["marginCoin"] = request.infoItem.tradingMarket.uppercase()

        val ts = mapper.getRequestTimestamp2()
        // All three keys are always set, so qs always starts with '?'. The sorted map iterates
        // them as marginCoin, productType, symbol.
        val qs = (if (queryParams.isNotEmpty()) "?" else "") + mapper.buildQueryString(queryParams)
        val prehash = "${ts}GET/api/v2/mix/position/single-position$qs"
        val fullUrl = "$baseUrl/api/v2/mix/position/single-position$qs"

        // prehash and fullUrl share the same path and qs, so the signed text matches the requested
        // URL.
        val sign = mapper.signQuery(prehash, request.credentials)
        val client = mapper.getClient()

        return client.getFuturesSinglePosition(
            request.credentials.apiKey, sign, ts, request.credentials.passphrase, fullUrl
        )
    }
}
