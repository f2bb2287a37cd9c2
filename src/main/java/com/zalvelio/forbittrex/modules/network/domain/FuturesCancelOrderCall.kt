/*
 * Cancels a futures order through a signed POST. The body is built as JSON, and then the
 * timestamp, method, endpoint and exact body text are signed with the request credentials. That
 * same body text is sent, so the signature and the payload come from one string. Stop and
 * take-profit limit orders go to the plan-order cancel endpoint, and all other orders go to the
 * regular one.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGAPIResponseBaseObject
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTCancelOrderRequest
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class FuturesCancelOrderCall(
    private val sandbox: Boolean,
    private val request: KTCancelOrderRequest,
    private val mapper: ApiResponseMapper,
) {
    suspend operator fun invoke(): BTGAPIResponseBaseObject {
        val domain = if (sandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"

        val isStopOrder = request.order.isStopOrTakeProfitLimit

        // Plan orders are cancelled without a symbol, while productType and orderId are sent for
        // both kinds of order.
        val jsonBody = JSONObject().apply {
            if (!isStopOrder)
                put("symbol", request.order.infoItem.symbol)

            put("productType", mapper.productTypeOf(request.order.infoItem))
            put("orderId", request.order.orderId)
        }

        val timestamp = mapper.getRequestTimestamp2()
        val endpoint = if (isStopOrder) "/api/v2/mix/order/cancel-plan-order" else "/api/v2/mix/order/cancel-order"
        // jsonStr feeds both the signature and the request body, so editing one without the other
        // would make them disagree.
        val jsonStr = jsonBody.toString().replace("\n", "")
        val requestBody = jsonStr.toRequestBody("application/json".toMediaTypeOrNull())

        return mapper.getClient().queryFuturesOrderDetail(
            apiKey = request.credentials.apiKey,
            signature = mapper.signQuery(timestamp + "POST" + endpoint + jsonStr, request.credentials),
            timestamp = timestamp,
            passphrase = request.credentials.passphrase,
            completeUrl = domain + endpoint,
            requestBody = requestBody
        )
    }
}
