package com.zalvelio.forbittrex.modules.network.domain

import app.util.AppConstants
import app.util.MarketStatsStore
import app.util.FormatUtils
import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGOrderDetailResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTCancelOrderRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTCheckAPICredentialsRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderBookRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderDetailRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSide
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderStatus
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTimeInForceType
import org.json.JSONObject

/**
 * Maps Bitget order data to KTOrderDetailItem and runs exchange calls through
 * SafeApiCall.executeSafely.
 */
class ApiResponseMapper(
    private val startDelay: Long,
    private val clientFactory: ApiClientFactory,
    private val client: ApiService,
    private val requestLifecycle: ArrayList<ApiRequestLifecycle>,
) : SafeApiCall {

    /**
     * Raw Bitget order detail -> KTOrderDetailItem
     */
    fun toOrderDetailItem2(response: BTGOrderDetailResponse.OrderDetailResponseObject, infoItem: ExchangeInfoItem): KTOrderDetailItem {

        //order type
        var orderType: KTOrderType

        //side
        val side: KTOrderSide = if (response.side == "buy") KTOrderSide(AppConstants.OrderSideValue.BUY) else KTOrderSide(AppConstants.OrderSideValue.SELL)

        // Check if it's a conditinal order
        val isConditional = response.hasTriggerPrice()

        if (response.orderType == "limit") {
            //Limit order
            if(isConditional) {
                //conditional order
                val triggerPrice = FormatUtils.parseDoubleSafe(response.triggerPrice)
                // The trigger is compared with the market threshold for this symbol and mode. A
                // BUY triggering at or above it is a stop loss and below it a take profit. SELL is
                // the reverse. A trigger equal to the threshold counts as "above".
                val threshold = MarketStatsStore.getPrice(infoItem.symbol, infoItem.tradingMode)
                if (side.isBuy) {
                    // BUY conditional vs threshold
                    orderType = if (triggerPrice >= threshold) KTOrderType(AppConstants.OrderTypeValue.STOP_LOSS_LIMIT)
                    else KTOrderType(AppConstants.OrderTypeValue.TAKE_PROFIT_LIMIT)
                } else {
                    // SELL conditional vs threshold
                    orderType = if (triggerPrice >= threshold) KTOrderType(AppConstants.OrderTypeValue.TAKE_PROFIT_LIMIT)
                    else KTOrderType(AppConstants.OrderTypeValue.STOP_LOSS_LIMIT)
                }
            }else{
                //pure limit order
                orderType = KTOrderType(AppConstants.OrderTypeValue.LIMIT)
            }
        } else {
            // Any orderType other than "limit" or "market" falls back to a plain LIMIT, and the
            // trigger price is then ignored.
            if(response.orderType == "market") {
                //Market order
                if (isConditional) {
                    //conditional order
                    val triggerPrice = FormatUtils.parseDoubleSafe(response.triggerPrice)
                    val threshold = MarketStatsStore.getPrice(infoItem.symbol, infoItem.tradingMode)
                    if (side.isBuy) {
                        // BUY conditional vs threshold
                        orderType = if (triggerPrice >= threshold) KTOrderType(AppConstants.OrderTypeValue.STOP_LOSS)
                        else KTOrderType(AppConstants.OrderTypeValue.TAKE_PROFIT)
                    } else {
                        // SELL conditional vs threshold
                        orderType = if (triggerPrice >= threshold) KTOrderType(AppConstants.OrderTypeValue.TAKE_PROFIT)
                        else KTOrderType(AppConstants.OrderTypeValue.STOP_LOSS)
                    }
                } else {
                    //pure market order
                    orderType = KTOrderType(AppConstants.OrderTypeValue.MARKET)
                }
            }else{
                //unexpected...
                orderType = KTOrderType(AppConstants.OrderTypeValue.LIMIT)
            }
        }

        //status
        val open = ("live" == response.status || "new" == response.status)
        // Only "live"/"new" are open and only "cancelled" is canceled. Every other status,
        // including null or an unknown value, is treated as FILLED.
        val cancelled = "cancelled" == response.status
        val status = if (open) KTOrderStatus(AppConstants.OrderStatusValue.OPEN)
                        else if (cancelled) KTOrderStatus(AppConstants.OrderStatusValue.CANCELED)
                        else KTOrderStatus(AppConstants.OrderStatusValue.FILLED)

        val item = KTOrderDetailItem(infoItem, orderType, side, status).apply {

            orderSubType = null
            orderId = response.orderId
            // A null client id becomes "", so the field is never null.
            clientOrderId = response.clientOid ?: ""

            //elementi aggiuntivi per bitget
            val mode = infoItem.decimals

            // Missing prices become "", and present ones are formatted to the instrument's
            // decimals.
            stopPrice = response.triggerPrice?.let { FormatUtils.formatParsedPrecision(it, mode) } ?: ""
            takeProfitPrice = response.presetTakeProfitPrice?.let { FormatUtils.formatParsedPrecision(it, mode) } ?: ""
            stopLossPrice = response.presetStopLossPrice?.let { FormatUtils.formatParsedPrecision(it, mode) } ?: ""

            // price: first positive of price, executePrice, else priceAvg
            if (FormatUtils.isPositiveNumber(response.price)) {
                price = response.price?.let { FormatUtils.formatParsedPrecision(it, mode) } ?: ""
            } else if (FormatUtils.isPositiveNumber(response.executePrice))
                {
                price = response.executePrice?.let { FormatUtils.formatParsedPrecision(it, mode) } ?: ""
            }else {
                // priceAvg is used even when it is zero or not a number. Only a null value gives
                // "".
                price = response.priceAvg?.let { FormatUtils.formatParsedPrecision(it, mode) } ?: ""
            }

            // This can be replaced below for filled market BUY orders.
            amount = response.size?.let { FormatUtils.formatNumericValue(it) } ?: ""

            if (isFilled) {
                executedPrice = response.priceAvg?.let { FormatUtils.formatParsedPrecision(it, mode) } ?: ""

                // A market BUY reports its size in quote currency, so the base quantity is
                // quoteVolume / priceAvg, e.g. 100 / 25 = 4. The amount is overwritten with that
                // quantity so both fields agree.
                if (isMarketLike && isBuy) {
                    // In MARKET BUY the executed quantity
                    // is calculated from the quote volume and the average price
                    val priceAvg = FormatUtils.parseDoubleSafe(response.priceAvg)
                    val quoteVolume = FormatUtils.parseDoubleSafe(response.quoteVolume)
                    filledAmount = FormatUtils.formatDisplayValue(FormatUtils.divideScaled(quoteVolume, priceAvg ))
                    amount = filledAmount
                } else {
                    filledAmount = response.size?.let { FormatUtils.formatNumericValue(it) } ?: ""
                }

                // This runs after executedPrice and filledAmount are set just above, e.g. 25 * 4 =
                // 100.
                total = FormatUtils.formatNumericValue(FormatUtils.formatPlainValue(executedPriceValue * filledAmountValue))
                finishDate = response.uTime
            } else {
                total = FormatUtils.formatNumericValue(FormatUtils.formatPlainValue(effectivePrice * amountValue))
                // Orders that are not filled report no executed quantity, and their total uses the
                // order price and requested amount.
                filledAmount = "0"
            }

            // Time in force is always GTC, whatever the response holds.
            timeInForce = KTTimeInForceType(AppConstants.TimeInForceValue.GTC)

            startDate = response.cTime
            updateDate = response.uTime

            // The sign matches the classification at the trigger comparison. A BUY stop loss fires
            // when price rises to the trigger (">="), and a BUY take profit fires when it falls
            // ("<=").
            stopSign = when (orderType.type) {
                AppConstants.OrderTypeValue.STOP_LOSS_LIMIT,
                AppConstants.OrderTypeValue.STOP_LOSS ->
                    if (isBuy) ">=" else "<="
                AppConstants.OrderTypeValue.TAKE_PROFIT_LIMIT,
                AppConstants.OrderTypeValue.TAKE_PROFIT ->
                    if (isBuy) "<=" else ">="
                else -> ""
            }


            //----- fees parsing
            if (FormatUtils.isNotEmpty(response.feeDetail)) {
                // Malformed fee JSON is ignored. Fee fields keep whatever was assigned before the
                // failure, so feeAsset can stay "BGB" if reading "d" throws.
                try {
                    val feeDetailObject = JSONObject(response.feeDetail)
                    var found = false
                    // A "newFees" entry with a positive "d" value is taken as a fee in BGB.
                    // Otherwise every other key is read as an asset name, and the last key visited
                    // wins.
                    if (feeDetailObject.has("newFees")) {
                        feeAsset = "BGB"
                        feeAmount = feeDetailObject.getJSONObject("newFees").getString("d") ?: ""
                        if (FormatUtils.isPositiveNumber(feeAmount)) {
                            found = true
                        }
                    }
                    if (!found) {
                        val it = feeDetailObject.keys()
                        while (it.hasNext()) {
                            val symbol = it.next()
                            if (symbol != "newFees") {
                                feeAsset = symbol
                                val total = feeDetailObject.getJSONObject(symbol).getString("totalFee") ?: ""
                                feeAmount = FormatUtils.formatPlainValue(FormatUtils.parseDoubleSafe(total))
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }

        }

        return item
    }

    /**
     * Each call goes through executeSafely, and the result is cast to Resource before mapping.
     */
    suspend fun fetchOrderBook(request: KTOrderBookRequest, forceRefresh: Boolean): Resource {
        return mapOrderBook(
            executeSafely(OrderBookCall(forceRefresh, request, this)) as Resource,
            request
        )
    }

    /**
     * Errors while removing are swallowed, and removing an item not in the list does nothing.
     */
    fun removeItem(item: ApiRequestLifecycle) {
        try {
            val requests: MutableList<ApiRequestLifecycle> = this.requestLifecycle
            if (requests.contains(item)) {
                requests.remove(item)
            }
        } catch (e: Exception) {
        }
    }

    suspend fun fetchOrderBookRaw(request: KTOrderBookRequest, forceRefresh: Boolean): Resource {
        return mapOrderBook(
            executeSafely(OrderBookFetchLambda(forceRefresh, request, this)) as Resource,
            request,
        )
    }

    suspend fun cancelOrder(request: KTCancelOrderRequest, forceRefresh: Boolean): Resource {
        return mapEmptyResponse(
            executeSafely(FuturesCancelOrderCall(forceRefresh, request, this)) as Resource
        )
    }

    suspend fun fetchOrderDetail(request: KTOrderDetailRequest, forceRefresh: Boolean): Resource {
        return mapFuturesOrderDetail(
            executeSafely(FuturesOrderDetailFetcher(forceRefresh, request, this)) as Resource,
            request,
        )
    }

    suspend fun cancelOrderRaw(request: KTCancelOrderRequest, forceRefresh: Boolean): Resource {
        return mapOrderDetailAck(
            executeSafely(SpotCancelOrderCall(forceRefresh, request, this)) as Resource
        )
    }

    suspend fun checkApiCredentials(request: KTCheckAPICredentialsRequest, forceRefresh: Boolean): Resource {
        return checkApiKeyInfo(
            executeSafely(AccountInfoCall(forceRefresh, this, request)) as Resource
        )
    }

    suspend fun fetchOrderDetailRaw(request: KTOrderDetailRequest, forceRefresh: Boolean): Resource {
        return mapSpotOrderDetail(
            executeSafely(SpotOrderInfoFetcher(forceRefresh, request, this)) as Resource,
            request
        )
    }

}
