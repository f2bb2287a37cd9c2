/*
 * Requests futures account details for a single symbol with a signed GET. The symbol, the product
 * type and the uppercased trading market as margin coin form a sorted query string. The timestamp,
 * method, path and that query are joined into the pre-hash, which the mapper signs with the
 * credentials. The client then sends the same path and query.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGFuturesSingleAccountResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTGetPositionInfoRequest

/**
 * GET /api/v2/mix/account/account
 */
internal object PositionInfoCall {

    suspend operator fun invoke(
        isSandbox: Boolean,
        request: KTGetPositionInfoRequest,
        mapper: ApiResponseMapper
    ): BTGFuturesSingleAccountResponse {
        val baseUrl = if (isSandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"

        val queryParams = sortedMapOf<String, String?>()
        queryParams["symbol"] = request.infoItem.symbol
        queryParams["productType"] = mapper.productTypeOf(request.infoItem)
        // The margin coin is the trading market uppercased, so "usdt" is sent as "USDT".
        queryParams["marginCoin"] = request.infoItem.tradingMarket.uppercase()

        // The timestamp is read once and used in both the pre-hash and the client call, so the two
        // always agree.
        val ts = mapper.getRequestTimestamp2()
        val qs = (if (queryParams.isNotEmpty()) "?" else "") + mapper.buildQueryString(queryParams)
        val prehash = "${ts}GET/api/v2/mix/account/account$qs"
        val fullUrl = "$baseUrl/api/v2/mix/account/account$qs"

        val sign = mapper.signQuery(prehash, request.credentials)
        val client = mapper.getClient()

        return client.getFuturesSingleAccount(
            request.credentials.apiKey, sign, ts, request.credentials.passphrase, fullUrl
        )
    }
}
