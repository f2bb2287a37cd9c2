/*
 * Looks up one spot order by id and symbol through a signed GET and parses the reply as an orders
 * list. The sorted parameters become a query string that, with its "?", is signed together with
 * the timestamp, method and endpoint. The same string is then appended unchanged to the URL.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGOrdersListResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderDetailRequest

internal class SpotOrderInfoFetcher(
    private val sandbox: Boolean,
    private val request: KTOrderDetailRequest,
    private val mapper: ApiResponseMapper,
) {
    suspend operator fun invoke(): BTGOrdersListResponse {
        val domain = if (sandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"
        // Sorting puts orderId before symbol, and because the map is never empty the "?" is always
        // added.
        val params = sortedMapOf("orderId" to request.order.orderId, "symbol" to request.order.infoItem.symbol)
        val timestamp = mapper.getRequestTimestamp2()
        val paramsStr = (if (params.isNotEmpty()) "?" else "") + mapper.buildQueryString(params)
        val endpoint = "/api/v2/spot/trade/orderInfo"
        return mapper.getClient().getOpenOrders(
            apiKey = request.credentials.apiKey,
            signature = mapper.signQuery(timestamp + "GET" + endpoint + paramsStr, request.credentials),
            timestamp = timestamp,
            passphrase = request.credentials.passphrase,
            completeUrl = domain + endpoint + paramsStr
        )
    }
}
