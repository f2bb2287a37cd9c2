/*
 * Lists futures account balances with a signed GET, for the product type derived from the
 * request's trading mode. Unlike the per-symbol calls, the product type comes from
 * productTypeFromMode rather than from an info item. No symbol or margin coin is sent.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGFuturesBalanceResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTWalletRequest

/**
 * GET /api/v2/mix/account/accounts?productType=...
 */
internal object WalletAccountCall {

    suspend operator fun invoke(
        isSandbox: Boolean,
        mapper: ApiResponseMapper,
        request: KTWalletRequest
    ): BTGFuturesBalanceResponse {
        val baseUrl = if (isSandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"

        val queryParams = sortedMapOf<String, String?>()
        // This is the only key, so qs is always '?' followed by the productType parameter.
        queryParams["productType"] = mapper.productTypeFromMode(request.tradingMode)

        val ts = mapper.getRequestTimestamp2()
        val qs = (if (queryParams.isNotEmpty()) "?" else "") + mapper.buildQueryString(queryParams)
        // The same signing scheme applies: timestamp, method, path and query joined with no
        // separators.
        val prehash = "${ts}GET/api/v2/mix/account/accounts$qs"
        val fullUrl = "$baseUrl/api/v2/mix/account/accounts$qs"

        val sign = mapper.signQuery(prehash, request.credentials)
        val client = mapper.getClient()

        return client.getFuturesBalance(
            request.credentials.apiKey, sign, ts, request.credentials.passphrase, fullUrl
        )
    }
}
