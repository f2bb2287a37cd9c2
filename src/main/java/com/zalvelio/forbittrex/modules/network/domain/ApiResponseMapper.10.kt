package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGBalanceResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGFuturesOrderDetailResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.LeverageItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarketBalancesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOpenOrdersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSide
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderStatus
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTimeInForceType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTriggerType
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository
import kotlinx.coroutines.delay
import app.util.AppConstants
import app.util.MarketStatsStore
import app.util.FormatUtils

class ApiResponseMapper(
    private val retryDelayMillis: Long,
    private val apiConfig: ApiService,
    private val clientFactory: ApiRequestRunner,
    private val items: ArrayList<ApiEndpoint>,
) : SafeApiCall {

    suspend fun fetchBalances(
        request: KTMarketBalancesRequest,
        forceRefresh: Boolean,
        retry: Boolean,
    ): Any? {
        val endpoint = ApiEndpoint.SPOT_BALANCE
        if (!isSupported(endpoint)) {
            // A stored response is used only when retry is set and the store holds one. Otherwise
            // the balances are fetched, and forceRefresh is passed on.
            if (retry) {
                val storedResponse = loadFromStore(endpoint)
                if (storedResponse != null) {
                    // The cast throws ClassCastException if the store holds anything other than a
                    // BTGBalanceResponse for this endpoint.
                    return mapSpotBalance(Resource.Success(storedResponse as BTGBalanceResponse), request.getInfoItem(), true)
                }
            }
            return fetchSpotBalances(request, forceRefresh)
        }
        // While the endpoint is listed, wait and try again with the same arguments.
        delay(retryDelayMillis)
        return fetchBalances(request, forceRefresh, retry)
    }

    fun getTimeOffset(tradingMode: String): Long = clientFactory.getTimeOffset(tradingMode)

    fun getRequestTimestamp2(): String {
        return OrdersRepository.getInstance().getRequestTimestamp()
    }

    suspend fun fetchOpenOrders(
        request: KTOpenOrdersRequest,
        forceRefresh: Boolean,
    ): Resource<*> {
        // The executeSafely result is cast to Resource<*> and goes to the futures open-orders
        // mapper. The cast throws if it is anything else.
        return mapFuturesOpenOrders(executeSafely(OpenOrdersFetch(forceRefresh, request, this)) as Resource<*>, request)
    }

    fun getRequestSettings(): ExchangeApiService = clientFactory.getApiService()

    fun signQuery(queryString: String, credentials: APICredentials): String {
        return signRequest(queryString, credentials.getApiSecret())
    }

    suspend fun fetchOrderHistory(
        request: KTOpenOrdersRequest,
        forceRefresh: Boolean,
    ): Resource<*> {
        // This feeds the spot open-orders mapper, not a history mapper.
        return mapSpotOpenOrders(executeSafely(OpenOrdersSuspendLambda(forceRefresh, request, this)) as Resource<*>, request)
    }

    fun toKlineInterval(type: AppConstants.KlineInterval): String {
        return when (type) {
            AppConstants.KlineInterval.M1 -> "1min"
            AppConstants.KlineInterval.M3 -> "3min"
            AppConstants.KlineInterval.M5 -> "5min"
            AppConstants.KlineInterval.M15 -> "15min"
            AppConstants.KlineInterval.H1 -> "1h"
            AppConstants.KlineInterval.H4 -> "4h"
            AppConstants.KlineInterval.D1 -> "1Dutc"
            AppConstants.KlineInterval.W1 -> "1Wutc"
            else -> "30min"
        }
    }

    fun toTimeInForce(type: AppConstants.TimeInForceValue): String {
        return when (type) {
            AppConstants.TimeInForceValue.GTC -> "gtc"
            AppConstants.TimeInForceValue.IOC -> "ioc"
            AppConstants.TimeInForceValue.FOK -> "fok"
        }
    }

    suspend fun fetchClosedOrders(
        request: KTOpenOrdersRequest,
        forceRefresh: Boolean,
    ): Resource<*> {
        // This feeds the futures stop-order mapper with the pending plan orders call.
        return mapFuturesStopOrders(executeSafely(PendingPlanOrdersSuspendLambda(forceRefresh, request, this)) as Resource<*>, request)
    }

    fun isSupported(item: ApiEndpoint): Boolean {
        // Any exception from contains counts as not listed, so fetchBalances then goes on to load
        // or fetch instead of waiting.
        return try {
            items.contains(item)
        } catch (e: Exception) {
            false
        }
    }

    fun toOrderDetailItem(
        response: BTGFuturesOrderDetailResponse.OrderDetailResponseObject,
        infoItem: ExchangeInfoItem,
    ): KTOrderDetailItem {
        val isTriggerOrder = response.isTriggerOrder()
        // Any side other than exactly "buy", including null, is treated as SELL.
        val side = when {
            response.getSide() == "buy" -> KTOrderSide(AppConstants.OrderSideValue.BUY)
            else -> KTOrderSide(AppConstants.OrderSideValue.SELL)
        }
        val type = when (response.getOrderType()) {
            "limit" -> when {
                isTriggerOrder -> {
                    val triggerPrice = FormatUtils.parseDoubleSafe(response.getTriggerPrice())
                    val closePrice = MarketStatsStore.getPrice(infoItem.getSymbol(), infoItem.getTradingMode())
                    // A trigger at or above the close price is a stop loss for a buy and a take
                    // profit for a sell. With close 100 and trigger 105, a buy becomes
                    // STOP_LOSS_LIMIT and a sell becomes TAKE_PROFIT_LIMIT. A trigger equal to the
                    // close counts as "above".
                    when {
                        side.isBuy && triggerPrice >= closePrice -> KTOrderType(AppConstants.OrderTypeValue.STOP_LOSS_LIMIT)
                        side.isBuy -> KTOrderType(AppConstants.OrderTypeValue.TAKE_PROFIT_LIMIT)
                        triggerPrice >= closePrice -> KTOrderType(AppConstants.OrderTypeValue.TAKE_PROFIT_LIMIT)
                        else -> KTOrderType(AppConstants.OrderTypeValue.STOP_LOSS_LIMIT)
                    }
                }

                else -> KTOrderType(AppConstants.OrderTypeValue.LIMIT)
            }

            "market" -> when {
                isTriggerOrder -> {
                    val triggerPrice = FormatUtils.parseDoubleSafe(response.getTriggerPrice())
                    val closePrice = MarketStatsStore.getPrice(infoItem.getSymbol(), infoItem.getTradingMode())
                    when {
                        side.isBuy && triggerPrice >= closePrice -> KTOrderType(AppConstants.OrderTypeValue.STOP_LOSS)
                        side.isBuy -> KTOrderType(AppConstants.OrderTypeValue.TAKE_PROFIT)
                        triggerPrice >= closePrice -> KTOrderType(AppConstants.OrderTypeValue.TAKE_PROFIT)
                        else -> KTOrderType(AppConstants.OrderTypeValue.STOP_LOSS)
                    }
                }

                else -> KTOrderType(AppConstants.OrderTypeValue.MARKET)
            }

            else -> KTOrderType(AppConstants.OrderTypeValue.LIMIT)
        }
        // Status, state and plan status are all checked because any one of them may carry the
        // value. Being active takes priority over being canceled.
        val isActive = "live" == response.getStatus() ||
            "partially_filled" == response.getStatus() ||
            "live" == response.getState() ||
            "partially_filled" == response.getState() ||
            "not_trigger" == response.getPlanStatus() ||
            "live" == response.getPlanStatus()
        val isCanceled = "canceled" == response.getStatus() ||
            "cancelled" == response.getStatus() ||
            "canceled" == response.getState() ||
            "cancelled" == response.getState()
        val status = when {
            isActive -> KTOrderStatus(AppConstants.OrderStatusValue.OPEN)
            isCanceled -> KTOrderStatus(AppConstants.OrderStatusValue.CANCELED)
            else -> KTOrderStatus(AppConstants.OrderStatusValue.FILLED)
        }
        val item = KTOrderDetailItem(infoItem, type, side, status).apply {
            setOrderId(response.getOrderId())
            setOrderSubType(null)
            setClientOrderId(response.getClientOrderId().orEmpty())
            val priceDecimals = infoItem.getAllowedPriceDecimals()
            infoItem.getAllowedAmountDecimals()
            val limitPrice = response.getPrice()?.let {
                FormatUtils.formatParsedPrecision(
                    it,
                    priceDecimals,
                )
            }
            setLimit(limitPrice.orEmpty())
            // This reads the same field as the limit price, so limit and price always match.
            val takeProfitPrice = response.getPrice()?.let {
                FormatUtils.formatParsedPrecision(
                    it,
                    priceDecimals,
                )
            }
            setPrice(takeProfitPrice.orEmpty())
            val stopPrice = response.getTriggerPrice()?.let {
                FormatUtils.formatParsedPrecision(
                    it,
                    priceDecimals,
                )
            }
            setStopPrice(stopPrice.orEmpty())
            val parsedAmount = FormatUtils.parseDoubleSafe(response.getSize())
            setAmount(FormatUtils.formatPlainValue(parsedAmount))
            // For a filled order the whole size counts as filled, and total = average price ×
            // size. For example, 2.5 at 40 gives 100.
            if (isFilled()) {
                val executedPrice = response.getAveragePrice()?.let {
                    FormatUtils.formatParsedPrecision(
                        it,
                        priceDecimals
                    )
                }
                setExecutedPrice(executedPrice.orEmpty())
                setFilledAmount(FormatUtils.formatPlainValue(parsedAmount))
                setTotal(
                    FormatUtils.formatNumericString(
                        FormatUtils.formatPlainValue(
                            FormatUtils.multiplyScaled(
                                getExecutedPriceValue(),
                                getFilledAmountValue(),
                            )
                        )
                    )
                )
            } else {
                // For an order that is not filled, the total is an estimate from the effective
                // price and the ordered amount.
                setTotal(
                    FormatUtils.formatPlainValue(
                        FormatUtils.multiplyScaled(
                            getEffectivePrice(),
                            getAmountValue(),
                        )
                    )
                )
            }
            setTimeInForce(
                when (response.getTimeInForce()) {
                    "gtc" -> KTTimeInForceType(AppConstants.TimeInForceValue.GTC)
                    "ioc" -> KTTimeInForceType(AppConstants.TimeInForceValue.IOC)
                    "fok" -> KTTimeInForceType(AppConstants.TimeInForceValue.FOK)
                    else -> null
                }
            )
            // Leverage is set only for positive values. Otherwise it keeps whatever
            // KTOrderDetailItem starts with.
            if (FormatUtils.isPositiveNumber(response.getLeverage())) {
                setLeverage(LeverageItem(response.getLeverage()))
            }
            setStartDate(response.getcTime())
            setUpdateDate(response.getuTime())
            if (isFilled()) {
                setFinishDate(response.getuTime())
            }
            // Unknown trigger types set no trigger type at all.
            when (response.getTriggerType().orEmpty()) {
                "fill_price" -> setStopTriggerType(KTTriggerType(AppConstants.TriggerTypeValue.LAST))
                "mark_price" -> setStopTriggerType(KTTriggerType(AppConstants.TriggerTypeValue.MARK))
                "index_price" -> setStopTriggerType(KTTriggerType(AppConstants.TriggerTypeValue.INDEX))
            }
            // The sign matches the classification above. A buy take profit fires when price <=
            // trigger, and a buy stop loss fires when price >= trigger. Sells are the reverse.
            val stopSign = when (orderType.type) {
                AppConstants.OrderTypeValue.TAKE_PROFIT,
                AppConstants.OrderTypeValue.TAKE_PROFIT_LIMIT,
                -> if (isBuy) "<=" else ">="
                AppConstants.OrderTypeValue.STOP_LOSS,
                AppConstants.OrderTypeValue.STOP_LOSS_LIMIT,
                -> if (isBuy) ">=" else "<="
                else -> ""
            }
            setStopSign(stopSign)
            setFeeAmount(response.getFeeAmount().orEmpty())
            setFeeAsset(response.getFeeAsset().orEmpty())
        }
        return item
    }

    suspend fun fetchPendingOrders(
        request: KTOpenOrdersRequest,
        forceRefresh: Boolean,
    ): Resource<*> {
        // This feeds the spot stop-order mapper with the open plan orders call.
        return mapSpotStopOrders(executeSafely(OpenPlanOrdersCall(forceRefresh, request, this)) as Resource<*>, request)
    }
}
