/*
 * Reads spot account balances with a signed GET. It takes a timestamp from the mapper and signs
 * the timestamp, method and path with the request's credentials. It then sends the key, signature,
 * timestamp and passphrase with the full URL through the mapper's client.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGBalanceResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTWalletRequest

/**
 * GET /api/v2/spot/account/assets: the spot counterpart of WalletAccountCall.
 */
internal object SpotAssetsCall {

    suspend operator fun invoke(
        isSandbox: Boolean,
        mapper: ApiResponseMapper,
        request: KTWalletRequest
    ): BTGBalanceResponse {
        val baseUrl = if (isSandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"

        // The same timestamp goes into the prehash and the request, so the signature and the
        // request carry one value.
        val ts = mapper.getRequestTimestamp2()
        // No parameters: the prehash is timestamp, method and path only.
        val prehash = "${ts}GET/api/v2/spot/account/assets"
        val fullUrl = "$baseUrl/api/v2/spot/account/assets"

        val sign = mapper.signQuery(prehash, request.credentials)
        return mapper.getClient().getBalance(
            request.credentials.apiKey, sign, ts, request.credentials.passphrase, fullUrl
        )
    }
}
