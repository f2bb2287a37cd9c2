package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError
import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOpenOrdersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdateLeverageRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdateMarginModeRequest
import kotlinx.coroutines.delay
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import app.util.AppConstants
import java.util.SortedMap

/**
 * Each method signs the string timestamp + HTTP method + path + body (or query string) and sends
 * that same timestamp with the request. Changing the body, path or query after signing would break
 * the signature.
 */
class ApiResponseMapper {
    private suspend fun placeOrder(isSandbox: Boolean, request: KTOrderRequest): Any {
        val endPoint = if (isSandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"
        val parameters = JSONObject().apply {
            put("symbol", request.infoItem.symbol)
            // An unrecognised side adds no "side" key.
            when (request.orderSide.type) {
                AppConstants.OrderSideValue.BUY -> put("side", "buy")
                AppConstants.OrderSideValue.SELL -> put("side", "sell")
                else -> {}
            }
            // "gtc" is the default when no time-in-force is given. Only LIMIT orders use it.
            val timeInForce = request.timeInForce?.let { timeInForceOf(it.type) } ?: "gtc"
            var isPostOnly = false
            // Any POST_ONLY parameter sets the flag. All other parameters are ignored here.
            request.parameters.forEach { parameter ->
                when (parameter.type) {
                    AppConstants.OrderParameterValue.POST_ONLY -> isPostOnly = true
                    else -> {}
                }
            }
            // Every branch below assigns orderPath, so it is always set before it is signed.
            var orderPath: String
            put("clientOid", request.clientOid)
            when (request.orderType.type) {
                AppConstants.OrderTypeValue.LIMIT -> {
                    orderPath = "/api/v2/spot/trade/place-order"
                    put("orderType", "limit")
                    // Post-only replaces the time-in-force value, because both go in the same
                    // "force" field.
                    if (isPostOnly)
                        put("force", "post_only")
                    else
                        put("force", timeInForce)
                    put("price", request.price)
                    put("size", request.size)
                }
                AppConstants.OrderTypeValue.MARKET -> {
                    orderPath = "/api/v2/spot/trade/place-order"
                    // Market and market-trigger orders send quoteSize when sizeIsQuote is set.
                    // Limit variants always send the base size.
                    if (request.sizeIsQuote)
                        put("size", request.quoteSize)
                    else
                        put("size", request.size)
                    put("orderType", "market")
                }
                AppConstants.OrderTypeValue.TAKE_PROFIT -> {
                    orderPath = "/api/v2/spot/trade/place-plan-order"
                    put("orderType", "market")
                    put("triggerPrice", request.triggerPrice)
                    if (request.sizeIsQuote)
                        put("size", request.quoteSize)
                    else
                        put("size", request.size)
                    put("triggerType", "fill_price")
                }
                AppConstants.OrderTypeValue.STOP_LOSS -> {
                    orderPath = "/api/v2/spot/trade/place-plan-order"
                    put("orderType", "market")
                    put("triggerPrice", request.triggerPrice)
                    if (request.sizeIsQuote)
                        put("size", request.quoteSize)
                    else
                        put("size", request.size)
                    put("triggerType", "fill_price")
                }
                AppConstants.OrderTypeValue.TAKE_PROFIT_LIMIT -> {
                    orderPath = "/api/v2/spot/trade/place-plan-order"
                    put("orderType", "limit")
                    put("triggerPrice", request.triggerPrice)
                    put("executePrice", request.price)
                    put("size", request.size)
                    put("triggerType", "fill_price")
                }
                AppConstants.OrderTypeValue.STOP_LOSS_LIMIT -> {
                    orderPath = "/api/v2/spot/trade/place-plan-order"
                    put("orderType", "limit")
                    put("triggerPrice", request.triggerPrice)
                    put("executePrice", request.price)
                    put("size", request.size)
                    put("triggerType", "fill_price")
                }
                AppConstants.OrderTypeValue.OCO -> {
                    orderPath = "/api/v2/spot/trade/place-order"
                }
                else -> {
                    orderPath = "/api/v2/spot/trade/place-order"
                    Resource.Failure(GenericError())
                }
            }
            // The timestamp is read once and used in both the signed message and the header, so
            // the two match.
            val signTimeStamp = getRequestTimestamp2()
            // The stripped string is both signed and sent as the body, so the two stay
            // byte-identical.
            val body = this.toString().replace("\n", "")
            val reqBody = body.toRequestBody("application/json".toMediaTypeOrNull())
            val message = "$signTimeStamp${"POST"}$orderPath$body"
            val url = endPoint + orderPath
            val credentials = request.credentials
            val signature = signQuery(message, credentials)
            // The wait comes after signing, so the signed timestamp is earlier than the moment the
            // request goes out.
            delay(getTimeOffset(request.infoItem.tradingMode))
            // A service supplied with the request takes precedence over the default client.
            val service = request.apiService ?: getClient()
            // Because apply is inline, this return leaves placeOrder itself, not just the apply
            // block.
            return service.createFuturesOrderWithChannel(
                credentials.apiKey, signature, signTimeStamp, credentials.passphrase, credentials.brokerId, url, reqBody
            )
        }
    }
    private suspend fun openOrders(isSandbox: Boolean, request: KTOpenOrdersRequest): Any {
        val endPoint = if (isSandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"
        // A sorted map gives a fixed key order, so the signed query string and the URL query
        // always match.
        val params: SortedMap<String, Any> = sortedMapOf()
        if (!request.allSymbols) params.put("symbol", request.infoItem.symbol)
        // "limit" is always added, so params is never empty and the "?" is always part of both the
        // signed string and the URL.
        params["limit"] = "100"
        val signTimeStamp = getRequestTimestamp2()
        // The "?" is part of the signed message as well as the URL.
        val mParams = if (params.isNotEmpty()) "?" else ""
        val mParamsStr = mParams+buildQueryString(params)
        val path = "/api/v2/spot/trade/unfilled-orders"
        val message = "$signTimeStamp${"GET"}$path$mParamsStr"
        val url = endPoint + path + mParamsStr
        val credentials = request.credentials
        val signature = signQuery(message, credentials)
        val service = request.apiService ?: getClient()
        return service.getOrdersList(credentials.apiKey, signature, signTimeStamp, credentials.passphrase, url)
    }
    /**
     * GET requests above have no delay. The POST requests that change account state, like this
     * one, wait before sending.
     */
    private suspend fun setLeverage(isSandbox: Boolean, request: KTUpdateLeverageRequest): Any {
        val endPoint = if (isSandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"
        val payload = JSONObject()
        payload.put("symbol", request.infoItem.symbol)
        payload.put("productType", productTypeOf(request.infoItem))
        // marginCoin is sent in upper case whatever the case of tradingMarket.
        payload.put("marginCoin", request.infoItem.tradingMarket.uppercase())
        // Only hedge mode combined with isolated margin uses a side-specific key ("longLeverage"
        // or "shortLeverage") plus holdSide. Every other combination, including a null mode, sends
        // one "leverage" value.
        if (request.positionMode?.type == AppConstants.PositionMode.HEDGE) {
            if (request.marginMode?.type == AppConstants.MarginMode.ISOLATED) {
                if (request.isLong) {
                    payload.put("longLeverage", request.leverage)
                    payload.put("holdSide", "long")
                } else {
                    payload.put("shortLeverage", request.leverage)
                    payload.put("holdSide", "short")
                }
            } else
                payload.put("leverage", request.leverage)
        } else
            payload.put("leverage", request.leverage)
        val signTimeStamp = getRequestTimestamp2()
        val body = payload.toString().replace("\n", "")
        val reqBody = body.toRequestBody("application/json".toMediaTypeOrNull())
        val path = "/api/v2/mix/account/set-leverage"
        val message = "$signTimeStamp${"POST"}$path$body"
        val url = endPoint + path
        val credentials = request.credentials
        val signature = signQuery(message, credentials)
        delay(getTimeOffset(request.infoItem.tradingMode))
        val service = request.apiService ?: getClient()
        return service.cancelFuturesOrder(
            credentials.apiKey, signature, signTimeStamp, credentials.passphrase, url, reqBody
        )
    }
    private suspend fun pendingPlanOrders(isSandbox: Boolean, request: KTOpenOrdersRequest): Any {
        val endPoint = if (isSandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"
        val params: SortedMap<String, Any> = sortedMapOf()
        if (!request.allSymbols) params.put("symbol", request.infoItem.symbol)
        // productType and planType are added to the sorted map, so they are part of the signed
        // query.
        params["productType"] = productTypeOf(request.infoItem)
        params["limit"] = "100"
        params["planType"] = "normal_plan"
        val signTimeStamp = getRequestTimestamp2()
        val mParams = if (params.isNotEmpty()) "?" else ""
        val mParamsStr = mParams+buildQueryString(params)
        val orderPath = "/api/v2/mix/order/orders-plan-pending"
        val message = "$signTimeStamp${"GET"}$orderPath$mParamsStr"
        val url = endPoint + orderPath + mParamsStr
        val credentials = request.credentials
        val signature = signQuery(message, credentials)
        val service = request.apiService ?: getClient()
        return service.getFuturesStopOrdersList(credentials.apiKey, signature, signTimeStamp, credentials.passphrase, url)
    }
    private suspend fun setMarginMode(isSandbox: Boolean, request: KTUpdateMarginModeRequest): Any {
        val endPoint = if (isSandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"
        val payload = JSONObject()
        payload.put("symbol", request.infoItem.symbol)
        payload.put("productType", productTypeOf(request.infoItem))
        payload.put("marginCoin", request.infoItem.tradingMarket.uppercase())
        // Any margin mode other than ISOLATED is sent as "crossed".
        payload.put("marginMode",if (request.marginMode.type == AppConstants.MarginMode.ISOLATED) "isolated" else "crossed" )

        val signTimeStamp = getRequestTimestamp2()
        val body = payload.toString().replace("\n", "")
        val reqBody = body.toRequestBody("application/json".toMediaTypeOrNull())
        val path = "/api/v2/mix/account/set-margin-mode"
        val message = "$signTimeStamp${"POST"}$path$body"
        val url = endPoint + path
        val credentials = request.credentials
        val signature = signQuery(message, credentials)
        delay(getTimeOffset(request.infoItem.tradingMode))
        val service = request.apiService ?: getClient()
        return service.cancelSpotOrder(
            credentials.apiKey, signature, signTimeStamp, credentials.passphrase, url, reqBody
        )
    }
}
