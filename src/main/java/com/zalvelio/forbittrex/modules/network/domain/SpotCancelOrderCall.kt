/*
 * Cancels a spot order through a signed POST, or returns an error response without any network
 * call when the order has no id. Stop and take-profit limit orders go to the plan-order cancel
 * endpoint and are sent without a symbol, while other orders include it. The signed string is
 * timestamp + POST + endpoint + the exact JSON text that is also sent as the body.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGOrderDetailResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTCancelOrderRequest
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import app.util.FormatUtils
import app.util.StringResources

internal class SpotCancelOrderCall(
    private val sandbox: Boolean,
    private val request: KTCancelOrderRequest,
    private val mapper: ApiResponseMapper,
) {
    suspend operator fun invoke(): BTGOrderDetailResponse {
        val domain = if (sandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"

        val isStopOrder = request.order.isStopOrTakeProfitLimit

        val jsonBody = JSONObject().apply {
            // Both branches run the same order-id check, and the regular branch adds the symbol
            // first.
            val requiredConditionsOk = when {
                isStopOrder -> FormatUtils.isNotEmpty(request.order.orderId)
                else -> {
                    put("symbol", request.order.infoItem.symbol)
                    FormatUtils.isNotEmpty(request.order.orderId)
                }
            }

            // Without an order id there is nothing to cancel
            if (!requiredConditionsOk) {
                // This return leaves invoke itself because apply is inline. No timestamp,
                // signature or request is made, and the caller gets a response carrying only the
                // generic error message.
                return BTGOrderDetailResponse().apply {
                    setMsg(StringResources.getString(R.string.generic_error))
                }
            }

            put("orderId", request.order.orderId)
        }

        val timestamp = mapper.getRequestTimestamp2()
        val endpoint = if (isStopOrder) "/api/v2/spot/trade/cancel-plan-order" else "/api/v2/spot/trade/cancel-order"
        val jsonStr = jsonBody.toString().replace("\n", "")
        val requestBody = jsonStr.toRequestBody("application/json".toMediaTypeOrNull())

        return mapper.getClient().queryOrderDetail(
            apiKey = request.credentials.apiKey,
            signature = mapper.signQuery(timestamp + "POST" + endpoint + jsonStr, request.credentials),
            timestamp = timestamp,
            passphrase = request.credentials.passphrase,
            completeUrl = domain + endpoint,
            requestBody = requestBody
        )
    }
}
