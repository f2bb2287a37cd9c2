/*
 * Fetches the current plan orders with a signed GET. An optional symbol filter and a fixed limit
 * become a sorted query string. That string is appended to both the signature pre-hash and the
 * request URL. The client gets the key, signature, timestamp and passphrase as separate arguments.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGStopOrdersListResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOpenOrdersRequest

/**
 * GET /api/v2/spot/trade/current-plan-order
 */
internal object OpenPlanOrdersCall {

    suspend operator fun invoke(
        isSandbox: Boolean,
        request: KTOpenOrdersRequest,
        mapper: ApiResponseMapper
    ): BTGStopOrdersListResponse {
        val baseUrl = if (isSandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"

        val queryParams = sortedMapOf<String, String?>()
        // When allSymbols is true the symbol is omitted, and only limit is sent.
        if (!request.allSymbols) {
            queryParams["symbol"] = request.infoItem.symbol
        }
        queryParams["limit"] = "100"

        val ts = mapper.getRequestTimestamp2()
        // limit is always set, so qs always starts with '?'. The signature covers exactly this qs,
        // so fullUrl must carry the same string.
        val qs = (if (queryParams.isNotEmpty()) "?" else "") + mapper.buildQueryString(queryParams)
        val prehash = "${ts}GET/api/v2/spot/trade/current-plan-order$qs"
        val fullUrl = "$baseUrl/api/v2/spot/trade/current-plan-order$qs"

        val sign = mapper.signQuery(prehash, request.credentials)
        val client = mapper.getClient()

        return client.getStopOrdersList(
            request.credentials.apiKey, sign, ts, request.credentials.passphrase, fullUrl
        )
    }
}
