package com.zalvelio.forbittrex.modules.network.domain

import prefs.AppPrefs
import app.util.AppConstants
import app.util.FormatUtils
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError
import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGAPIKeyInfoResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGCreateOrderResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGFuturesClosedPositionsResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGFuturesOrdersListResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGMarketFuturesSummariesResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGMarketFuturesSummaryResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGMarketSummaryResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGOrdersListResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAPIPermissionsItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAllTickersItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTClosedPositionDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTTicker24hItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTAllTickersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTClosedOrdersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTClosedPositionsRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderStatus
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderTradesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTPositionSide
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderTradesResponse
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository

import kotlin.math.abs

/**
 * Each map function turns a BTG or KUC response wrapped in Resource into KT models; a Failure
 * input is always returned unchanged.
 */
class ApiResponseMapper() : SafeApiCall {
    private val requestDelayMillis: Long = 500L
    private val apiClient = ApiClient()
    private val apiService = ApiService()
    private val items: kotlin.collections.ArrayList<Any?> = ArrayList()
    private fun checkApiKeyInfo(result: Resource<*>): Resource<*> {
        if (result is Resource.Failure) { return result }

        // A Success whose payload is not flagged successful becomes a Failure that carries the
        // provider message.
        val currentValue = (result as Resource.Success<*>).value as BTGAPIKeyInfoResponse?
        if (currentValue?.isSuccess != true) {
            val genericError = GenericError("ERROR_CODE_0001").withMessage((currentValue)!!.msg)
            return Resource.Failure(genericError)
        }

        val btgResponse = (result as Resource.Success<*>).value as BTGAPIKeyInfoResponse
        val permissionsItem = KTAPIPermissionsItem()
        val permissions = btgResponse.data.permissions
        // With no permissions list, every flag keeps the default of a fresh KTAPIPermissionsItem,
        // yet the result is still a Success.
        if (permissions != null) {
            // Each read flag is set when either the read code or its matching write code is
            // present, so a write grant also counts as read.
            permissionsItem.isSpotRead = permissions.contains("stor") || permissions.contains("stow")
            permissionsItem.isSpotWrite = permissions.contains("stow")
            permissionsItem.isMarginRead = permissions.contains("smor") || permissions.contains("smow")
            permissionsItem.isMarginWrite = permissions.contains("smow")
            permissionsItem.isContractRead = permissions.contains("coor") || permissions.contains("coow")
            permissionsItem.isContractWrite = permissions.contains("coow")
            permissionsItem.hasIpWhitelist = FormatUtils.isNotEmpty(btgResponse.data.ipWhitelist)
            permissionsItem.userId = btgResponse.data.userId
            // An account counts as main when no sub-account is reported or when the sub-account
            // equals the stored current user id.
            permissionsItem.isMainAccount = FormatUtils.isNullOrEmpty(btgResponse.data.subAccount) || AppPrefs.getInstance().currentUserId.equals(btgResponse.data.subAccount)
            permissionsItem.isSubAccount = FormatUtils.isNullOrEmpty(btgResponse.data.subAccount) || AppPrefs.getInstance().currentUserId.equals(btgResponse.data.subAccount)
        }

        val finalResult: Resource<KTAPIPermissionsItem> = Resource.Success(permissionsItem)

        return finalResult
    }
    private fun mapOrderTrades(result: Resource<*>, input: KTOrderTradesRequest): Resource<*> {
        if (result is Resource.Failure) { return result }

        val currentValue = (result as Resource.Success<*>).value as KUCOrderTradesResponse?
        if (currentValue?.isSuccess != true) {
            val genericError = GenericError("ERROR_CODE_0001").withMessage((currentValue)!!.msg)
            return Resource.Failure(genericError)
        }

        val btgResponse = (result as Resource.Success<*>).value as KUCOrderTradesResponse
        val orders: ArrayList<KTOrderDetailItem> = ArrayList()

        input.sortOrder.sort()
        orders.reverse()


        val finalResult: Resource<ArrayList<*>> = Resource.Success(orders)

        return finalResult
    }
    private fun mapFuturesOrders(result: Resource<*>, input: KTClosedOrdersRequest): Resource<*> {
        if (result is Resource.Failure) { return result }

        val currentValue = (result as Resource.Success<*>).value as BTGFuturesOrdersListResponse?
        if (currentValue?.isSuccess != true) {
            val genericError = GenericError("ERROR_CODE_0001").withMessage((currentValue)!!.msg)
            return Resource.Failure(genericError)
        }

        val orders: ArrayList<KTOrderDetailItem> = ArrayList<KTOrderDetailItem>()

        val btgFuturesOrders = (result as Resource.Success<*>).value as BTGFuturesOrdersListResponse
        val futuresOrders = btgFuturesOrders.data!!.orderList
        if (futuresOrders != null) {
            for (item in futuresOrders) {
                // A single-market request whose infoItem has a symbol reuses that infoItem;
                // otherwise info is looked up per order symbol in the request's trading mode. Both
                // branches need input.infoItem to be non-null.
                val infoItem = if (!input.allSymbols && input.infoItem!!.hasSymbol) {
                    input.infoItem
                } else {
                    OrdersRepository.getDefaultInstance().getExchangeInfo(item.symbol, input.infoItem!!.tradingMode)
                } ?: continue
                val orderItem: KTOrderDetailItem = toFuturesOrderDetailItem(item, infoItem)
                // Only filled orders on non-inverse contracts are kept; orders with no exchange
                // info were already skipped.
                if (orderItem.isFilled && !orderItem.infoItem!!.isInverse) {
                    orders.add(orderItem)
                }
            }
        }

        val finalResult: Resource<ArrayList<*>> = Resource.Success(orders)

        return finalResult
    }
    private fun mapFuturesSummary(result: Resource<*>): Resource<*> {
        if (result is Resource.Failure) { return result }

        val btgResponse = (result as Resource.Success<*>).value as BTGMarketFuturesSummaryResponse
        // The timestamp is the local current time, not a server value. change24h arrives as a
        // fraction and is scaled to percent, so 0.0123 becomes 1.23.
        val alltickersItem = KTTicker24hItem(
            btgResponse.firstData.symbol,
            FormatUtils.parseDoubleSafe(btgResponse.firstData.high24h),
            FormatUtils.parseDoubleSafe(btgResponse.firstData.low24h),
            FormatUtils.parseDoubleSafe(btgResponse.firstData.open24h),
            FormatUtils.parseDoubleSafe(btgResponse.firstData.lastPr),
            FormatUtils.parseDoubleSafe(btgResponse.firstData.bidPr),
            FormatUtils.parseDoubleSafe(btgResponse.firstData.askPr),
            FormatUtils.parseDoubleSafe(btgResponse.firstData.quoteVolume),
            FormatUtils.parseDoubleSafe(btgResponse.firstData.baseVolume),
            FormatUtils.multiplyScaled(FormatUtils.parseDoubleSafe(btgResponse.firstData.change24h), 100.0),
            FormatUtils.parseLongSafe(FormatUtils.currentTimeMillisString())
        )

        val finalResult: Resource<KTTicker24hItem> = Resource.Success(alltickersItem)

        return finalResult
    }
    private fun mapOrders(result: Resource<*>, input: KTClosedOrdersRequest): Resource<*> {
        if (result is Resource.Failure) { return result }

        val currentValue = (result as Resource.Success<*>).value as BTGOrdersListResponse?
        if (currentValue?.isSuccess != true) {
            val genericError = GenericError("ERROR_CODE_0001").withMessage((currentValue)!!.msg)
            return Resource.Failure(genericError)
        }

        val orders: ArrayList<KTOrderDetailItem> = ArrayList()
        val orderList = currentValue.data
        if (orderList != null) {
            for (item in orderList) {
                val infoItem = if (!input.allSymbols && input.infoItem!!.hasSymbol) {
                    input.infoItem
                } else {
                    OrdersRepository.getDefaultInstance().getExchangeInfo(item.symbol, input.infoItem!!.tradingMode)
                } ?: continue
                val orderItem = toOrderDetailItem(item, infoItem)
                // Only filled orders are returned, so a page of open or cancelled orders maps to
                // an empty Success list.
                if (orderItem.isFilled) {
                    orders.add(orderItem)
                }
            }
        }


        val finalResult: Resource<ArrayList<*>> = Resource.Success(orders)

        return finalResult
    }
    private fun mapMarketSummary(result: Resource<*>): Resource<*> {
        if (result is Resource.Failure) { return result }

        val btgResponse = (result as Resource.Success<*>).value as BTGMarketSummaryResponse
        // This summary keeps the server ts, normalized to milliseconds, where the futures summary
        // uses local time.
        val alltickersItem = KTTicker24hItem(
            btgResponse.firstData.symbol,
            FormatUtils.parseDoubleSafe(btgResponse.firstData.high24h),
            FormatUtils.parseDoubleSafe(btgResponse.firstData.low24h),
            FormatUtils.parseDoubleSafe(btgResponse.firstData.open),
            FormatUtils.parseDoubleSafe(btgResponse.firstData.lastPr),
            FormatUtils.parseDoubleSafe(btgResponse.firstData.bidPr),
            FormatUtils.parseDoubleSafe(btgResponse.firstData.askPr),
            FormatUtils.parseDoubleSafe(btgResponse.firstData.quoteVolume),
            FormatUtils.parseDoubleSafe(btgResponse.firstData.baseVolume),
            FormatUtils.multiplyScaled(FormatUtils.parseDoubleSafe(btgResponse.firstData.change24h), 100.0),
            FormatUtils.normalizeTimestampMillis(FormatUtils.parseLongSafe(btgResponse.firstData.ts))
        )

        val finalResult: Resource<KTTicker24hItem> = Resource.Success(alltickersItem)

        return finalResult
    }
    private fun mapClosedPositions(result: Resource<*>, input: KTClosedPositionsRequest): Resource<*> {
        if (result is Resource.Failure) { return result }

        val currentValue = (result as Resource.Success<*>).value as BTGFuturesClosedPositionsResponse?
        if (currentValue?.isSuccess != true) {
            val genericError = GenericError("ERROR_CODE_0001").withMessage((currentValue)!!.msg)
            return Resource.Failure(genericError)
        }

        val btgResponse: ArrayList<KTClosedPositionDetailItem?> = ArrayList()
        val response = (result as Resource.Success<*>).value as BTGFuturesClosedPositionsResponse?
        if (response?.data != null) {
            for (item in response.data!!.positions!!) {
                val mInfoItem: ExchangeInfoItem? = OrdersRepository.getDefaultInstance()
                    .getExchangeInfo(item.symbol, input.tradingMode)
                // A position is skipped when its symbol has no exchange info for the requested
                // mode, or when that info has no symbol.
                if (mInfoItem == null || !mInfoItem.hasSymbol) continue
                // isLong alone picks the side; every other position is mapped as SHORT.
                val side: KTPositionSide = if ((item.isLong)) KTPositionSide(AppConstants.PositionSideValue.LONG)
                else KTPositionSide(AppConstants.PositionSideValue.SHORT)
                val detailItem: KTClosedPositionDetailItem = KTClosedPositionDetailItem(mInfoItem, side)
                detailItem.positionId = item.positionId
                detailItem.openAvgPrice = item.openAvgPrice
                detailItem.closeAvgPrice = item.closeAvgPrice

                val openAvgPriceValue: Double = FormatUtils.parseDoubleSafe(item.openAvgPrice)
                val closeAvgPriceValue: Double = FormatUtils.parseDoubleSafe(item.closeAvgPrice)

                // The sign is dropped, so a close size of "-0.5" is shown as 0.5.
                val totalPositionValue: Double = abs(FormatUtils.parseDoubleSafe(item.closeTotalPos))

                detailItem.closeTotalPosition = FormatUtils.formatPlainValue(totalPositionValue)

                detailItem.entryPrice = FormatUtils.formatPlainValue(FormatUtils.multiplyScaled(detailItem.totalPosition, detailItem.entryPriceValue))
                detailItem.exitPrice = FormatUtils.formatPlainValue(FormatUtils.multiplyScaled(detailItem.totalPosition, detailItem.exitPriceValue))
                detailItem.exitPriceAlt = FormatUtils.formatPlainValue(FormatUtils.multiplyScaled(detailItem.totalPosition, detailItem.exitPriceValue))
                // A missing pnl is passed on as an empty string, as are missing ctime and utime
                // below.
                detailItem.setPnl(item.pnl.orEmpty())

                detailItem.createTime = item.ctime.orEmpty()
                val createTsValue = FormatUtils.parseLongSafe(item.ctime)
                detailItem.setCreateTimestamp(createTsValue)

                detailItem.updateTime = item.utime.orEmpty()
                val updateTsValue = FormatUtils.parseLongSafe(item.utime)
                detailItem.setUpdateTimestamp(updateTsValue)

                // finalizeItem runs only after every field above has been set.
                detailItem.finalizeItem()
                btgResponse.add(detailItem)
            }
        }

        val finalResult: Resource<ArrayList<*>> = Resource.Success(btgResponse)

        return finalResult
    }
    private fun mapAllTickers(result: Resource<*>, input: KTAllTickersRequest): Resource<*> {
        if (result is Resource.Failure) { return result }

        val allTickersItem = KTAllTickersItem()

        val btgAllResponse: BTGMarketFuturesSummariesResponse? = (result as Resource.Success<*>).value as BTGMarketFuturesSummariesResponse?
        for (item in btgAllResponse?.data!!) {
            val tickerItem = KTTicker24hItem(
                item.symbol,
                FormatUtils.parseDoubleSafe(item?.high24h),
                FormatUtils.parseDoubleSafe(item?.low24h),
                FormatUtils.parseDoubleSafe(item?.openUtc),
                FormatUtils.parseDoubleSafe(item?.lastPr),
                FormatUtils.parseDoubleSafe(item?.bidPr),
                FormatUtils.parseDoubleSafe(item?.askPr),
                FormatUtils.parseDoubleSafe(item?.quoteVolume),
                FormatUtils.parseDoubleSafe(item?.baseVolume),
                FormatUtils.multiplyScaled(FormatUtils.parseDoubleSafe(item?.change24h), 100.0),
                FormatUtils.parseLongSafe(FormatUtils.currentTimeMillisString())
            )
            // Tickers are keyed by symbol joined with the trading mode, so one symbol in two modes
            // keeps two entries. A later item with the same key overwrites an earlier one.
            allTickersItem[FormatUtils.joinWithUnderscore(item.symbol, input.tradingMode)] = tickerItem
        }


        val finalResult: Resource<KTAllTickersItem> = Resource.Success(allTickersItem)

        // The store is picked by exact match on "FUT_USDC". Every other mode, including an unknown
        // one, is written to the USDT store. The map is saved only after it is fully built.
        if (input.tradingMode == "FUT_USDC") {
            saveToStore(allTickersItem, REST.FUTURES_ALL_MARKETS_TICKERS_USDC)
        } else {
            saveToStore(allTickersItem, REST.FUTURES_ALL_MARKETS_TICKERS_USDT)
        }
        return finalResult
    }
    private fun mapCreatedOrder(result: Resource<*>, input: KTOrderRequest): Resource<*> {
        if (result is Resource.Failure) { return result }

        val currentValue = (result as Resource.Success<*>).value as BTGCreateOrderResponse?
        if (currentValue?.isSuccess != true) {
            val genericError = GenericError("ERROR_CODE_0001").withMessage((currentValue)!!.msg)
            return Resource.Failure(genericError)
        }

        val btgResponse: BTGCreateOrderResponse? = (result as Resource.Success<*>).value as BTGCreateOrderResponse?
        val orders: ArrayList<KTOrderDetailItem> = ArrayList()
        // A response that reports success but has no data is still a Failure, with a default
        // GenericError and no provider message.
        if (btgResponse?.data != null) {
            // The order is built from the request's market, type and side and starts as OPEN. Only
            // the ids come from the response.
            val orderItem = KTOrderDetailItem(input.infoItem, input.orderType, input.orderSide, KTOrderStatus(AppConstants.OrderStatusValue.OPEN))
            orderItem.orderId = btgResponse.data.orderId
            // A missing clientOid is stored as an empty string, so clientOrderId is never null
            // here.
            orderItem.clientOrderId = btgResponse.data.clientOid ?: ""
            orders.add(orderItem)
        } else {
            val genericError = GenericError()
            return Resource.Failure(genericError)
        }


        val finalResult: Resource<ArrayList<*>> = Resource.Success(orders)

        return finalResult
    }
    /**
     * Same checks as mapCreatedOrder, but only orderId is copied and clientOrderId is left at its
     * default.
     */
    private fun mapCreatedOrderId(result: Resource<*>, input: KTOrderRequest): Resource<*> {
        if (result is Resource.Failure) { return result }

        val currentValue = (result as Resource.Success<*>).value as BTGCreateOrderResponse?
        if (currentValue?.isSuccess != true) {
            val genericError = GenericError("ERROR_CODE_0001").withMessage((currentValue)!!.msg)
            return Resource.Failure(genericError)
        }

        val btgResponse: BTGCreateOrderResponse? = (result as Resource.Success<*>).value as BTGCreateOrderResponse?
        val orders: ArrayList<KTOrderDetailItem> = ArrayList<KTOrderDetailItem>()
        // As with mapCreatedOrder, a missing data block yields a Failure rather than an empty
        // Success list.
        if (btgResponse?.data != null) {
            val orderItem = KTOrderDetailItem(input.infoItem, input.orderType, input.orderSide, KTOrderStatus(AppConstants.OrderStatusValue.OPEN))
            orderItem.orderId = btgResponse.data.orderId
            orders.add(orderItem)
        } else {
            val genericError = GenericError()
            return Resource.Failure(genericError)
        }


        val finalResult: Resource<ArrayList<*>> = Resource.Success(orders)

        return finalResult
    }

}
