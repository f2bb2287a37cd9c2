package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAllTickersItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTAllTickersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTClosedOrdersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTClosedPositionsRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderTradesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTicker24hRequest

/**
 * Each call runs inside executeSafely, and its result goes to a map* function, together with the
 * request where the mapper takes one.
 */
class ApiResponseMapper(
    private val retryDelayMillis: Long,
    private val apiService: ApiService,
    private val requestExecutor: ApiRequestRunner
) : SafeApiCall {

    /**
     * The futures and spot trade fetches differ only in endpoint and id parameter; both map
     * through mapOrderTrades with the request.
     */
    suspend fun fetchOrderTrades(
        request: KTOrderTradesRequest,
        forceRefresh: Boolean
    ): Resource<*> {
        val resource = executeSafely {
            apiService.getFuturesUserTrades(
                symbol = request.symbol,
                orderId = request.orderId,
                limit = request.limit,
                headers = request.apiKeyHeaderMap(forceRefresh = forceRefresh),
                queryParams = request.queryMap()
            )
        }
        return mapOrderTrades(resource, request)
    }

    suspend fun fetchSpotOrderTrades(
        request: KTOrderTradesRequest,
        forceRefresh: Boolean
    ): Resource<*> {
        val resource = executeSafely {
            // The same trades request serves spot, but here its orderId is sent as fromId.
            apiService.getSpotUserTrades(
                symbol = request.symbol,
                fromId = request.orderId,
                limit = request.limit,
                headers = request.apiKeyHeaderMap(forceRefresh = forceRefresh),
                queryParams = request.queryMap()
            )
        }
        return mapOrderTrades(resource, request)
    }

    suspend fun fetchClosedOrders(
        request: KTClosedOrdersRequest,
        forceRefresh: Boolean
    ): Resource<*> {
        val resource = executeSafely {
            apiService.getFuturesOrderHistory(
                symbol = request.symbol,
                limit = request.limit,
                headers = request.apiKeyHeaderMap(forceRefresh = forceRefresh),
                queryParams = request.queryMap()
            )
        }
        // Futures history maps through mapFuturesOrders; fetchClosedOrdersRemote is the spot
        // counterpart and maps through mapOrders.
        return mapFuturesOrders(resource, request)
    }

    suspend fun fetch24hTicker(
        request: KTTicker24hRequest,
        forceRefresh: Boolean
    ): Resource<*> {
        val response = executeSafely {
            apiService.get24hTicker(
                symbol = request.symbol,
                headers = request.apiKeyHeaderMap(forceRefresh = forceRefresh),
                queryParams = request.queryMap()
            )
        }
        // The 24h summary mapping takes only the response, not the request.
        return mapFuturesSummary(response)
    }

    suspend fun fetchClosedOrdersRemote(
        request: KTClosedOrdersRequest,
        forceRefresh: Boolean
    ): Resource<*> {
        val resource = executeSafely {
            apiService.getSpotOrderHistory(
                symbol = request.symbol,
                limit = request.limit,
                headers = request.apiKeyHeaderMap(forceRefresh = forceRefresh),
                queryParams = request.queryMap()
            )
        }
        return mapOrders(resource, request)
    }

    suspend fun fetch24hTickerRemote(
        request: KTTicker24hRequest,
        forceRefresh: Boolean
    ): Resource<*> {
        val response = executeSafely {
            apiService.getSpot24hTicker(
                symbol = request.symbol,
                headers = request.apiKeyHeaderMap(forceRefresh = forceRefresh),
                queryParams = request.queryMap()
            )
        }
        return mapMarketSummary(response)
    }

    // region Closed Positions

    suspend fun fetchClosedPositions(
        request: KTClosedPositionsRequest,
        forceRefresh: Boolean
    ): Resource<*> {
        val resource = executeSafely {
            apiService.getClosedPositions(
                symbol = request.symbol,
                limit = request.limit,
                headers = request.apiKeyHeaderMap(forceRefresh = forceRefresh),
                queryParams = request.queryMap()
            )
        }
        return mapClosedPositions(resource, request)
    }
    // endregion

    // region Futures Symbols

    suspend fun fetchAllFuturesTickers(
        request: KTAllTickersRequest,
        forceRefresh: Boolean
    ): Resource<*> {
        val resource = executeSafely {
            apiService.getAllFuturesMarketTickers(
                headers = request.apiKeyHeaderMap(forceRefresh = forceRefresh),
                queryParams = request.queryMap()
            )
        }
        return mapAllTickers(resource, request)
    }

    suspend fun getAllFuturesTickers(
        request: KTAllTickersRequest,
        forceRefresh: Boolean,
        useStored: Boolean
    ): Resource<*> {
        // With useStored, a stored ticker list is returned without a network call, so forceRefresh
        // has no effect on that path.
        if (useStored) {
            // Only "FUT_USDC" selects the USDC store; any other marketType reads the USDT store.
            val endpoint = if (request.marketType == "FUT_USDC")
                ApiEndpoint.FUTURES_ALL_MARKETS_TICKERS_USDC
            else
                ApiEndpoint.FUTURES_ALL_MARKETS_TICKERS_USDT

            val stored = loadFromStore<KTAllTickersItem>(endpoint)
            // A null store entry falls through to the remote fetch below.
            if (stored != null) return Resource.Success(stored)
        }
        return fetchAllFuturesTickers(request, forceRefresh)
    }

    // endregion

    // region Order crud
    suspend fun fetchOrder(
        request: KTOrderRequest,
        forceRefresh: Boolean
    ): Resource<*> {
        // Unlike the read calls, placing an order sends no queryMap; besides the order fields,
        // only the headers built from the request go out.
        val resource = executeSafely {
            apiService.placeOrder(
                type = request.type,
                symbol = request.symbol,
                side = request.side,
                timeInForce = request.timeInForce,
                quantity = request.quantity,
                quoteQuantity = request.quoteQuantity,
                price = request.price,
                newClientOrderId = request.newClientOrderId,
                stopPrice = request.stopPrice,
                icebergQty = request.icebergQty,
                newOrderRespType = request.newOrderRespType,
                headers = request.apiKeyHeaderMap(forceRefresh = forceRefresh)
            )
        }
        return mapCreatedOrder(resource, request)
    }

    suspend fun cancelOrder(
        request: KTOrderRequest,
        forceRefresh: Boolean
    ): Resource<*> {
        val resource = executeSafely {
            // The order is cancelled by the client id it was placed with, so one KTOrderRequest
            // serves both placing and cancelling.
            apiService.cancelOrder(
                symbol = request.symbol,
                origClientOrderId = request.newClientOrderId,
                headers = request.apiKeyHeaderMap(forceRefresh = forceRefresh)
            )
        }
        return mapCreatedOrderId(resource, request)
    }
    // endregion

    // region Spot Symbols

    suspend fun fetchAllSpotTickers(
        request: KTAllTickersRequest,
        forceRefresh: Boolean
    ): Resource<*> {
        // The request only takes part in mapping; the call itself does not use it.
        val resource = executeSafely {
            // forceRefresh goes straight to the service here, not into an api key header map.
            apiService.getAllSpotMarketTickers(forceRefresh = forceRefresh)
        }
        return mapSpotTickers(resource, request)
    }

    suspend fun getAllSpotTickers(
        request: KTAllTickersRequest,
        forceRefresh: Boolean,
        useStored: Boolean
    ): Resource<*> {
        if (useStored) {
            // Spot tickers use a single store key, while futures are split between the USDC and
            // USDT keys.
            val stored = loadFromStore<KTAllTickersItem>(ApiEndpoint.SPOT_ALL_MARKETS_TICKERS)
            if (stored != null) return Resource.Success(stored)
        }
        return fetchAllSpotTickers(request, forceRefresh)
    }

    // endregion
}
