package com.zalvelio.forbittrex.modules.network.domain

import app.util.AppConstants.MarginMode
import app.util.FormatUtils
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError
import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGAPIResponseBaseObject
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGBalanceResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGFuturesBalanceResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGFuturesOrderDetailResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGFuturesOrdersListResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGFuturesStopOrdersListResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGOrderBookResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGOrderDetailResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGOrdersListResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGStopOrdersListResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketBalanceItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketBalancesItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderBookEntryItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderBookItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTEmptyResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarketBalancesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOpenOrdersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderBookRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderDetailRequest
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository

/**
 * Turns exchange responses into the app's KT models. Every mapper passes an upstream Failure
 * through unchanged and turns a body whose isSuccess() is false into ERROR_CODE_0001 carrying the
 * response message.
 */
class ApiResponseMapper(private val apiConfig: ApiService) : SafeApiCall {

    /**
     * Builds only the quote-currency balance for a futures account. Base is always null, because
     * the base currency is not looked up in futures mode.
     */
    private fun mapFuturesBalance(resource: Resource<BTGFuturesBalanceResponse>, request: KTMarketBalancesRequest, refreshBackground: Boolean = false): Resource<KTMarketBalancesItem> {
        val endpoint = ApiEndpoint.FUTURES_BALANCE
        // The stored entry is cleared before the result is checked, so a failed or rejected call
        // leaves nothing stored for this endpoint.
        removeItem(endpoint)
        return when (resource) {
            is Resource.Failure -> {
                resource
            }
            is Resource.Success -> {
                if (!resource.value.isSuccess()) {
                    Resource.Failure(GenericError("ERROR_CODE_0001").withMessage(resource.value.msg))
                } else {
                    // Background refreshes map the data but never overwrite the stored copy.
                    if (!refreshBackground) {
                        saveToStore(resource.value, endpoint)
                    }
                    var marketBalanceUSDT: KTMarketBalanceItem? = null
                    val searchCurrency = request.infoItem.quoteCurrency
                    // This loop body runs exactly once; the loop only exists so that break can end
                    // the scan.
                    while(true) {
                        // A parse error stops the scan without failing the call. The result keeps
                        // whatever match was built before the error, or null if there was none.
                        try {
                            val accountInfoArray = resource.value.data
                            // the last matching entry wins
                            for (accountInfoItem in accountInfoArray) {
                                if (accountInfoItem.marginCoin.equals(searchCurrency, ignoreCase = true)) {
                                    val cryptoName = CurrenciesRepository.getInstance().getCurrencyName(searchCurrency)
                                    marketBalanceUSDT = KTMarketBalanceItem(
                                        symbol = searchCurrency,
                                        cryptoName = cryptoName,
                                        logoKey = searchCurrency.lowercase(),
                                        available = FormatUtils.parseDoubleSafe(accountInfoItem.available),
                                        locked = FormatUtils.parseDoubleSafe(if (request.marginMode?.type == MarginMode.ISOLATED) accountInfoItem.isolatedMargin else accountInfoItem.crossedMargin)
                                    )
                                }
                            }
                        } catch (e: Exception) {
                        }

                        break
                    }

                    val dataObject = KTMarketBalancesItem(
                        main = marketBalanceUSDT,
                        base = null
                    )
                    // Success is returned even when no entry matched. In that case main is null,
                    // so callers must handle a missing balance.
                    Resource.Success(dataObject)
                }
            }
        }
    }

    /**
     * Looks up both sides of the spot pair. Either side may be null if the account has no entry
     * for it.
     */
    private fun mapSpotBalance(resource: Resource<BTGBalanceResponse>, request: ExchangeInfoItem, refreshBackground: Boolean = false): Resource<KTMarketBalancesItem> {
        val endpoint = ApiEndpoint.SPOT_BALANCE
        // This runs before the result is checked, as in the futures balance, so a failure leaves
        // this endpoint empty in the store.
        removeItem(endpoint)
        return when (resource) {
            is Resource.Failure -> {
                resource
            }
            is Resource.Success -> {
                if (!resource.value.isSuccess()) {
                    Resource.Failure(GenericError("ERROR_CODE_0001").withMessage(resource.value.msg))
                } else {
                    if (!refreshBackground) {
                        saveToStore(resource.value, endpoint)
                    }
                    var marketBalanceUSDT: KTMarketBalanceItem? = null
                    var marketBalanceBase: KTMarketBalanceItem? = null
                    val searchCurrency = request.quoteCurrency
                    val baseCurrency = request.baseCurrency
                    while(true) {
                        try {
                            val accountInfoArray = resource.value.data
                            for (accountInfoItem in accountInfoArray) {
                                if (accountInfoItem.coin.equals(searchCurrency, ignoreCase = true)) {
                                    val cryptoName = CurrenciesRepository.getInstance().getCurrencyName(searchCurrency)
                                    marketBalanceUSDT = KTMarketBalanceItem(
                                        symbol = searchCurrency,
                                        cryptoName = cryptoName,
                                        logoKey = searchCurrency.lowercase(),
                                        available = FormatUtils.parseDoubleSafe(accountInfoItem.available),
                                        locked = FormatUtils.parseDoubleSafe(accountInfoItem.locked)
                                    )
                                }
                                else if (accountInfoItem.coin.equals(baseCurrency, ignoreCase = true)) {
                                    val cryptoName = CurrenciesRepository.getInstance().getCurrencyName(baseCurrency)
                                    marketBalanceBase = KTMarketBalanceItem(
                                        symbol = baseCurrency,
                                        cryptoName = cryptoName,
                                        logoKey = baseCurrency.lowercase(),
                                        available = FormatUtils.parseDoubleSafe(accountInfoItem.available),
                                        locked = FormatUtils.parseDoubleSafe(accountInfoItem.locked)
                                    )
                                }
                                // The scan stops once both sides are found, so the first matching
                                // entry wins here, unlike the futures scan.
                                if(marketBalanceUSDT != null && marketBalanceBase != null) {
                                    break
                                }
                            }
                        } catch (e: Exception) {
                        }

                        break
                    }

                    val dataObject = KTMarketBalancesItem(
                        main = marketBalanceUSDT,
                        base = marketBalanceBase
                    )
                    Resource.Success(dataObject)
                }
            }
        }
    }

    private fun mapFuturesOpenOrders(resource: Resource<BTGFuturesOrdersListResponse>, request: KTOpenOrdersRequest): Resource<List<KTOrderDetailItem>> {
        return when (resource) {
            is Resource.Failure -> {
                resource
            }
            is Resource.Success -> {
                if (!resource.value.isSuccess()) {
                    Resource.Failure(GenericError("ERROR_CODE_0001").withMessage(resource.value.msg))
                } else {
                    // Inverse contracts always yield an empty list, whatever orders the response
                    // holds.
                    if(request.infoItem.isInverse)
                        Resource.Success(mutableListOf<KTOrderDetailItem>())
                    else {
                        val dataObject = mutableListOf<KTOrderDetailItem>()
                        resource.value.data?.orderList?.forEach { it ->
                            try {
                                // When all symbols were requested, or the request has no symbol,
                                // each order's symbol is resolved in the current trading mode.
                                // Otherwise the request's own exchange info is used for every
                                // order.
                                val exchangeItem = if (request.allSymbols || !request.infoItem.hasSymbol)
                                    OrdersRepository.getInstance()
                                        .findExchangeInfoItem(it.symbol, request.infoItem.tradingMode)
                                else {
                                    request.infoItem
                                }

                                if(exchangeItem != null) {
                                    dataObject.add(it.toOrderDetailItem(exchangeItem))
                                }
                            } catch (e: Exception) {

                            }
                        }
                        // A null data or orderList gives an empty list rather than a failure.
                        Resource.Success(dataObject)
                    }
                }
            }
        }
    }
    private fun mapSpotOpenOrders(resource: Resource<BTGOrdersListResponse>, request: KTOpenOrdersRequest): Resource<List<KTOrderDetailItem>> {
        return when (resource) {
            is Resource.Failure -> {
                resource
            }
            is Resource.Success -> {
                if (!resource.value.isSuccess()) {
                    Resource.Failure(GenericError("ERROR_CODE_0001").withMessage(resource.value.msg))
                }
                else {
                    val dataObject = mutableListOf<KTOrderDetailItem>()
                    // A null data gives an empty success list, and orders that fail to convert are
                    // left out.
                    resource.value.data?.forEach { it ->
                        try {
                            val exchangeItem = if (request.allSymbols || !request.infoItem.hasSymbol)
                                OrdersRepository.getInstance()
                                    .findExchangeInfoItem(it.symbol, request.infoItem.tradingMode)
                            else {
                                request.infoItem
                            }

                            if(exchangeItem != null) {
                                dataObject.add(it.toOrderDetailItem(exchangeItem))
                            }
                        } catch (e: Exception) {

                        }
                    }
                    Resource.Success(dataObject)
                }
            }
        }
    }

    /**
     * Conversion happens before filtering here because inverse contracts are detected on each
     * order's resolved exchange info, not on the request.
     */
    private fun mapFuturesStopOrders(resource: Resource<BTGFuturesStopOrdersListResponse>, request: KTOpenOrdersRequest): Resource<List<KTOrderDetailItem>> {
        return when (resource) {
            is Resource.Failure -> {
                resource
            }
            is Resource.Success -> {
                if (!resource.value.isSuccess()) {
                    Resource.Failure(GenericError("ERROR_CODE_0001").withMessage(resource.value.msg))
                } else {
                    val dataObject = mutableListOf<KTOrderDetailItem>()
                    resource.value.orders?.forEach { it ->
                        try {
                            val exchangeItem = if (request.allSymbols || !request.infoItem.hasSymbol)
                                OrdersRepository.getInstance()
                                    .findExchangeInfoItem(it.symbol, request.infoItem.tradingMode)
                            else {
                                request.infoItem
                            }

                            if (exchangeItem != null) {
                                val orderDetail = it.toOrderDetailItem(exchangeItem)
                                // Inverse stop orders are excluded, matching the empty result for
                                // inverse open orders.
                                if (!orderDetail.infoItem.isInverse) {
                                    dataObject.add(orderDetail)
                                }
                            }
                        } catch (e: Exception) {

                        }
                    }
                    Resource.Success(dataObject)
                }
            }
        }
    }
    private fun mapSpotStopOrders(resource: Resource<BTGStopOrdersListResponse>, request: KTOpenOrdersRequest): Resource<List<KTOrderDetailItem>> {
        return when (resource) {
            is Resource.Failure -> {
                resource
            }
            is Resource.Success -> {
                if (!resource.value.isSuccess()) {
                    Resource.Failure(GenericError("ERROR_CODE_0001").withMessage(resource.value.msg))
                }
                else {
                    val dataObject = mutableListOf<KTOrderDetailItem>()
                    // Orders whose symbol cannot be resolved, or that throw during conversion, are
                    // skipped without failing the whole list.
                    resource.value.orders?.forEach { it ->
                        try {
                            val exchangeItem = if (request.allSymbols || !request.infoItem.hasSymbol)
                                OrdersRepository.getInstance()
                                    .findExchangeInfoItem(it.symbol, request.infoItem.tradingMode)
                            else {
                                request.infoItem
                            }

                            if(exchangeItem != null) {
                                dataObject.add(it.toOrderDetailItem(exchangeItem))
                            }
                        } catch (e: Exception) {

                        }
                    }
                    Resource.Success(dataObject)
                }
            }
        }
    }

    private fun mapOrderBook(resource: Resource<BTGOrderBookResponse>, request: KTOrderBookRequest): Resource<KTOrderBookItem> {
        return when (resource) {
            is Resource.Failure -> {
                resource
            }
            is Resource.Success -> {
                if (!resource.value.isSuccess()) {
                    Resource.Failure(GenericError("ERROR_CODE_0001").withMessage(resource.value.msg))
                } else {
                    // Keys are the raw price strings, so a repeated price overwrites the earlier
                    // entry. The maps order keys by string comparison, so "10.5" sorts before
                    // "9.8".
                    val dataAsks = sortedMapOf<String, KTOrderBookEntryItem>()
                    val dataBids = sortedMapOf<String, KTOrderBookEntryItem>()

                    resource.value.data?.let {
                        // Each level is read as price at index 0 and size at index 1. A shorter
                        // entry throws, and nothing in this method catches it.
                        it.asks?.forEach { value ->
                            val price = FormatUtils.parseDoubleSafe(value[0])
                            var qty = FormatUtils.parseDoubleSafe(value[1])
                            // futures quantities are scaled by the contract size
                            if(request.infoItem.isFutures)
                                // For example, 3 contracts with contractSize 0.01 give a quantity
                                // of 0.03.
                                qty = FormatUtils.multiplyScaled(qty, request.infoItem.contractSize)
                            dataAsks[value[0]] = KTOrderBookEntryItem(
                                price = price,
                                quantity = qty,
                            )
                        }

                        it.bids?.forEach { value ->
                            val price = FormatUtils.parseDoubleSafe(value[0])
                            var qty = FormatUtils.parseDoubleSafe(value[1])
                            // Bids are scaled the same way as asks so both sides use one unit.
                            if(request.infoItem.isFutures)
                                qty = FormatUtils.multiplyScaled(qty, request.infoItem.contractSize)
                            dataBids[value[0]] = KTOrderBookEntryItem(
                                price = price,
                                quantity = qty,
                            )
                        }
                    }

                    val dataObject = KTOrderBookItem(
                        dataAsks = dataAsks,
                        dataBids = dataBids
                    )
                    Resource.Success(dataObject)
                }
            }
        }
    }

    /**
     * Used where only the success flag matters; any payload in the body is ignored.
     */
    private fun mapEmptyResponse(resource: Resource<BTGAPIResponseBaseObject>): Resource<KTEmptyResponse> {
        return when (resource) {
            is Resource.Failure -> {
                resource
            }
            is Resource.Success -> {
                if (!resource.value.isSuccess()) {
                    Resource.Failure(GenericError("ERROR_CODE_0001").withMessage(resource.value.msg))
                } else {
                    val dataObject = KTEmptyResponse()
                    Resource.Success(dataObject)
                }
            }
        }
    }

    /**
     * Reuses the exchange info of the order being queried instead of looking up the symbol again.
     */
    private fun mapFuturesOrderDetail(resource: Resource<BTGFuturesOrderDetailResponse>, request: KTOrderDetailRequest): Resource<KTOrderDetailItem> {
        return when (resource) {
            is Resource.Failure -> {
                resource
            }
            is Resource.Success -> {
                if (!resource.value.isSuccess()) {
                    Resource.Failure(GenericError("ERROR_CODE_0001").withMessage(resource.value.msg))
                } else {
                    val dataObject = resource.value.data.toOrderDetailItem(request.order.infoItem)
                    Resource.Success(dataObject)
                }
            }
        }
    }

    /**
     * Confirms the call succeeded and discards the returned order data.
     */
    private fun mapOrderDetailAck(resource: Resource<BTGOrderDetailResponse>): Resource<KTEmptyResponse> {
        return when (resource) {
            is Resource.Failure -> {
                resource
            }
            is Resource.Success -> {
                if (!resource.value.isSuccess()) {
                    Resource.Failure(GenericError("ERROR_CODE_0001").withMessage(resource.value.msg))
                } else {
                    val dataObject = KTEmptyResponse()
                    Resource.Success(dataObject)
                }
            }
        }
    }

    /**
     * The endpoint returns a list; only its first element is mapped.
     */
    private fun mapSpotOrderDetail(resource: Resource<BTGOrdersListResponse>, request: KTOrderDetailRequest): Resource<KTOrderDetailItem> {
        return when (resource) {
            is Resource.Failure -> {
                resource
            }
            is Resource.Success -> {
                if (!resource.value.isSuccess()) {
                    Resource.Failure(GenericError("ERROR_CODE_0001").withMessage(resource.value.msg))
                } else {
                    val data = resource.value.data
                    if(data.count() > 0) {
                        val dataObject = data[0].toOrderDetailItem(request.order.infoItem)
                        Resource.Success(dataObject)
                    }
                    else {
                        // An empty list is a failure with a default GenericError and no server
                        // message.
                        Resource.Failure(GenericError())
                    }
                }
            }
        }
    }
}
