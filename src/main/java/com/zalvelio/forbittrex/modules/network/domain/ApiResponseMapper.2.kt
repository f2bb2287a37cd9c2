package com.zalvelio.forbittrex.modules.network.domain

import app.util.AppConstants.OrderParameterValue
import app.util.AppConstants.OrderSideValue
import app.util.AppConstants.OrderTypeValue
import app.util.AppConstants.TriggerTypeValue
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError
import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTAllTickersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTClosedPositionsRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOpenOrdersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderRequest
import kotlinx.coroutines.delay
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.Locale

class ApiResponseMapper {

    suspend fun allTickersFetch(useSandbox: Boolean, request: KTAllTickersRequest): KTGenericResponse<List<AllTickersResponse>> {
        val urlString = (if (useSandbox) "https://api-sandbox-futures.kucoin.com/v1/" else "https://api.bitget.com/api/v2/") +
                "mix/market/tickers?productType=" + productTypeFromMode(request.tradingMode)

        delay(getTimeOffset("FUTURES"))
        return getRequestSettings().getMarketFuturesSummaries(urlString)
    }

    suspend fun closedPositionsFetch(useSandbox: Boolean, request: KTClosedPositionsRequest): KTGenericResponse<List<KTClosedPositionsResponse>> {
        val baseUrl = if (useSandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"

        // A sorted map keeps the query keys in a fixed order ("limit" before "productType"), so
        // the string that is signed matches the URL that is sent.
        val queryMap = sortedMapOf<String, String>()
        queryMap["productType"] = productTypeFromMode(request.tradingMode)
        queryMap["limit"] = "100"

        val timestamp = getRequestTimestamp2()
        // The same queryString, including its leading "?", goes into both the URL and the signed
        // string. They must stay identical or the signature will not match.
        val queryString = (if (queryMap.isNotEmpty()) "?" else "") + buildQuery(queryMap)
        val endpoint = "/api/v2/mix/position/history-position"
        val urlString = baseUrl + endpoint + queryString

        // Signed string: timestamp, then "GET", then endpoint, then queryString, with no
        // separators.
        val signQuery = timestamp + "GET" + endpoint + queryString

        val signature = signQuery(signQuery, request.credentials)

        return (request.client ?: getClient()).getFuturesClosedPositions(request.credentials.apiKey,
            signature, timestamp, request.credentials.passphrase, urlString)
    }

    suspend fun openOrdersFetch(useSandbox: Boolean, request: KTOpenOrdersRequest): KTGenericResponse<List<KTOpenOrdersResponse>> {
        val baseUrl = if (useSandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"

        val queryMap = sortedMapOf<String, String>()
        // With allSymbols set, no symbol filter is sent, so orders for every symbol of the product
        // type come back.
        if (!request.allSymbols)
            queryMap["symbol"] = request.infoItem.symbol
        queryMap["productType"] = productTypeOf(request.infoItem)
        queryMap["limit"] = "100"

        val timestamp = getRequestTimestamp2()
        val queryString = (if (queryMap.isNotEmpty()) "?" else "") + buildQuery(queryMap)
        val endpoint = "/api/v2/mix/order/orders-pending"
        val urlString = baseUrl + endpoint + queryString

        val signQuery = timestamp + "GET" + endpoint + queryString

        val signature = signQuery(signQuery, request.credentials)

        return (request.client ?: getClient()).getFuturesOpenOrders(request.credentials.apiKey,
            signature, timestamp, request.credentials.passphrase, urlString)
    }

    suspend fun spotTickersFetch(useSandbox: Boolean): KTGenericResponse<List<AllTickersResponse>> {
        val urlString = (if (useSandbox) "https://openapi-sandbox.kucoin.com/api/v1/" else "https://api.bitget.com/api/v2/") +
                "spot/market/tickers"

        delay(getTimeOffset("EXCHANGE"))
        return getRequestSettings().getMarketSummaries(urlString)
    }

    suspend fun placeOrderSend(useSandbox: Boolean, request: KTOrderRequest): KTGenericResponse<KTPlaceOrderResponse> {
        val baseUrl: String
        var endpoint: String
        baseUrl = if (useSandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"

        endpoint = "/api/v2/mix/order/place-order"

        val jsonObject = JSONObject()
        jsonObject.put("symbol", request.infoItem.symbol)
        jsonObject.put("productType", productTypeOf(request.infoItem))
        jsonObject.put("marginCoin", request.infoItem.tradingMarket.uppercase(Locale.ROOT))

        when (request.orderSide.type) {
            OrderSideValue.BUY -> {
                jsonObject.put("side", "buy")
            }
            OrderSideValue.SELL -> {
                jsonObject.put("side", "sell")
            }
            else -> {}
        }

        // A missing timeInForce falls back to "GTC".
        var timeInForce = request.timeInForce?.let { toTimeInForce(it.type) } ?: "GTC"

        var isPostOnly = false
        var isReduceOnly = false
        // Only POST_ONLY and REDUCE_ONLY are read here. Other parameter values are ignored.
        request.parameters.forEach {
            when (it.type) {
                OrderParameterValue.POST_ONLY -> isPostOnly = true
                OrderParameterValue.REDUCE_ONLY -> isReduceOnly = true
                else -> {}
            }
        }
        jsonObject.put("clientOid", request.clientOid)

        when (request.orderType.type) {
            OrderTypeValue.LIMIT -> {
                jsonObject.put("orderType", "limit")
                // For limit orders, post-only takes the place of the timeInForce value in "force".
                // Market and trigger orders send no "force" at all.
                if (isPostOnly) {
                    jsonObject.put("force", "post_only")
                } else {
                    jsonObject.put("force", timeInForce)
                }
                jsonObject.put("price", request.price)
                jsonObject.put("size", request.size)
            }
            OrderTypeValue.MARKET -> {
                jsonObject.put("orderType", "market")
                jsonObject.put("size", request.size)
            }
            OrderTypeValue.STOP_LOSS -> {
                jsonObject.put("orderType", "market")
                jsonObject.put("triggerPrice", request.triggerPrice)
                jsonObject.put("size", request.size)
                jsonObject.put("planType", "normal_plan")

                // Trigger orders go to the plan-order endpoint. The endpoint must be settled
                // before signing, because it is part of the signed string.
                endpoint = "/api/v2/mix/order/place-plan-order"
            }
            OrderTypeValue.TAKE_PROFIT -> {
                jsonObject.put("orderType", "market")
                jsonObject.put("triggerPrice", request.triggerPrice)
                jsonObject.put("size", request.size)
                jsonObject.put("planType", "normal_plan")

                endpoint = "/api/v2/mix/order/place-plan-order"
            }
            OrderTypeValue.STOP_LOSS_LIMIT -> {
                jsonObject.put("orderType", "limit")
                jsonObject.put("triggerPrice", request.triggerPrice)
                jsonObject.put("price", request.price)
                jsonObject.put("size", request.size)
                jsonObject.put("planType", "normal_plan")

                endpoint = "/api/v2/mix/order/place-plan-order"
            }
            OrderTypeValue.TAKE_PROFIT_LIMIT -> {
                jsonObject.put("orderType", "limit")
                jsonObject.put("triggerPrice", request.triggerPrice)
                jsonObject.put("price", request.price)
                jsonObject.put("size", request.size)
                jsonObject.put("planType", "normal_plan")

                endpoint = "/api/v2/mix/order/place-plan-order"
            }
            else -> {
                // Should not happen
                Resource.Failure(
                    GenericError()
                )
            }
        }

        // triggerType is sent only when the request has one. Values other than LAST and MARK add
        // nothing.
        request.triggerType?.let {
            when (it.type) {
                TriggerPriceTypeValue.LAST -> {
                    jsonObject.put("triggerType", "fill_price")
                }
                TriggerTypeValue.MARK -> {
                    jsonObject.put("triggerType", "mark_price")
                }
                else -> {}
            }
        }

        if (request.isCrossMargin) {
            jsonObject.put("marginMode", "crossed")
        } else {
            jsonObject.put("marginMode", "isolated")
        }

        // reduceOnly is sent only in one-way mode. In hedge mode, tradeSide says whether a
        // position is opened or closed.
        if (!request.isHedgeMode && isReduceOnly) {
            jsonObject.put("reduceOnly", "yes")
        }
        if (request.isHedgeMode) {
            if (request.isClosing) {
                jsonObject.put("tradeSide", "close")

                // When closing in hedge mode, the side set earlier is overwritten with the side
                // opposite the position: a long is closed with "sell", a short with "buy".
                if (request.isLong) {
                    jsonObject.put("side", "sell")
                } else {
                    jsonObject.put("side", "buy")
                }
            } else {
                jsonObject.put("tradeSide", "open")
            }
        }
        val timestamp = getRequestTimestamp2()
        // This one string is both the request body and the signed payload, so the two cannot
        // differ.
        val queryString = jsonObject.toString().replace("\n", "")

        val body: RequestBody = queryString.toRequestBody("application/json".toMediaTypeOrNull())
        // The signed string is timestamp, then "POST", then endpoint, then the exact body text.
        val signQuery = timestamp + "POST" + endpoint + queryString
        val urlString = baseUrl + endpoint
        val signature = signQuery(signQuery, request.credentials)

        // The wait comes after signing, so the timestamp is taken before the delay, not at the
        // moment of sending.
        delay(getTimeOffset(request.infoItem.tradingMode))
        return (request.client ?: getClient()).createOrderWithChannel(request.credentials.apiKey,
            signature, timestamp, request.credentials.passphrase, request.credentials.brokerId, urlString, body)
    }
}
