/*
 * Reads the detail of one futures order through a signed GET. The parameters are sorted and turned
 * into a query string. That same string, with its leading "?", is both signed (timestamp + GET +
 * endpoint + query) and appended to the URL. Unlike the public fetchers, this call waits for no
 * pause before the request.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGFuturesOrderDetailResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderDetailRequest

internal class FuturesOrderDetailFetcher(
    private val sandbox: Boolean,
    private val request: KTOrderDetailRequest,
    private val mapper: ApiResponseMapper,
) {
    suspend operator fun invoke(): BTGFuturesOrderDetailResponse {
        val domain = if (sandbox) "https://api-sandbox-futures.kucoin.com" else "https://api.bitget.com"

        val params = sortedMapOf("orderId" to request.order.orderId, "symbol" to request.order.infoItem.symbol, "productType" to mapper.productTypeOf(request.order.infoItem),)

        val timestamp = mapper.getRequestTimestamp2()
        // The map always holds three keys, so the "?" is always present and is part of the signed
        // text.
        val paramsStr = (if (params.isNotEmpty()) "?" else "") + mapper.buildQueryString(params)
        val endpoint = "/api/v2/mix/order/detail"

        return mapper.getClient().getFuturesOrderDetail(
            apiKey = request.credentials.apiKey,
            signature = mapper.signQuery(timestamp + "GET" + endpoint + paramsStr, request.credentials),
            timestamp = timestamp,
            passphrase = request.credentials.passphrase,
            completeUrl = domain + endpoint + paramsStr
        )
    }
}
