package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGAPIKeyInfoResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGAPIResponseBaseObject
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGBalanceResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGCreateOrderResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGFuturesBalanceResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGFuturesClosedPositionsResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGFuturesOrderDetailResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGFuturesOrdersListResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGFuturesSingleAccountResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGFuturesSinglePositionResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGFuturesStopOrdersListResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGHistoryTicksResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGLastTradesResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGMarketFuturesSummariesResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGMarketFuturesSummaryResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGMarketSummariesResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGMarketSummaryResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGOrderBookResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGOrderDetailResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGOrdersListResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGStopOrdersListResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGSymbolInfoResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderTradesResponse
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * The exchange's REST calls (Bitget API v2). Every call takes its whole URL, built and signed by the
 * caller; signed calls carry the key, the signature, the timestamp that was signed and the
 * passphrase in the ACCESS-* headers. The comment on each call names the path it is used for.
 */
interface ExchangeApiService {

    // GET /api/v2/spot/market/tickers?symbol=
    @GET
    @Headers("Content-Type: application/json", "locale:en-US")
    suspend fun getMarketSummary(@Url url: String): BTGMarketSummaryResponse

    // GET /api/v2/spot/market/tickers
    @GET
    @Headers("Content-Type: application/json", "locale:en-US")
    suspend fun getMarketSummaries(@Url url: String): BTGMarketSummariesResponse

    // GET /api/v2/mix/market/ticker
    @GET
    @Headers("Content-Type: application/json", "locale:en-US")
    suspend fun getMarketFuturesSummary(@Url url: String): BTGMarketFuturesSummaryResponse

    // GET /api/v2/mix/market/tickers
    @GET
    @Headers("Content-Type: application/json", "locale:en-US")
    suspend fun getMarketFuturesSummaries(@Url url: String): BTGMarketFuturesSummariesResponse

    // GET /api/v2/mix/market/symbol-price
    @GET
    @Headers("Content-Type: application/json", "locale:en-US")
    suspend fun getSymbolInfo(@Url url: String): BTGSymbolInfoResponse

    // GET /api/v2/mix/market/merge-depth, spot/market/merge-depth
    @GET
    @Headers("Content-Type: application/json", "locale:en-US")
    suspend fun getOrderBookSnapshot(@Url url: String): BTGOrderBookResponse

    // GET /api/v2/mix/market/candles
    @GET
    @Headers("Content-Type: application/json", "locale:en-US")
    suspend fun getRecentTicks(@Url url: String): BTGHistoryTicksResponse

    // GET /api/v2/spot/market/candles
    @GET
    @Headers("Content-Type: application/json", "locale:en-US")
    suspend fun getHistoryTicks(@Url url: String): BTGHistoryTicksResponse

    // GET /api/v2/mix/market/fills
    @GET
    @Headers("Content-Type: application/json", "locale:en-US")
    suspend fun getRecentTrades(@Url url: String): BTGLastTradesResponse

    // GET /api/v2/spot/market/fills
    @GET
    @Headers("Content-Type: application/json", "locale:en-US")
    suspend fun getLastTrades(@Url url: String): BTGLastTradesResponse

    // GET /api/v2/spot/account/info
    @GET
    @Headers("Content-Type: application/json", "locale:en-US")
    suspend fun getApiKeyInfo(
        @Header("ACCESS-KEY") apiKey: String,
        @Header("ACCESS-SIGN") signature: String,
        @Header("ACCESS-TIMESTAMP") timestamp: String,
        @Header("ACCESS-PASSPHRASE") passphrase: String,
        @Url url: String,
    ): BTGAPIKeyInfoResponse

    // GET /api/v2/spot/trade/history-orders
    @GET
    @Headers("Content-Type: application/json", "locale:en-US")
    suspend fun getPendingOrders(
        @Header("ACCESS-KEY") apiKey: String,
        @Header("ACCESS-SIGN") signature: String,
        @Header("ACCESS-TIMESTAMP") timestamp: String,
        @Header("ACCESS-PASSPHRASE") passphrase: String,
        @Url url: String,
    ): BTGOrdersListResponse

    // GET /api/v2/spot/trade/unfilled-orders
    @GET
    @Headers("Content-Type: application/json", "locale:en-US")
    suspend fun getOrdersList(
        @Header("ACCESS-KEY") apiKey: String,
        @Header("ACCESS-SIGN") signature: String,
        @Header("ACCESS-TIMESTAMP") timestamp: String,
        @Header("ACCESS-PASSPHRASE") passphrase: String,
        @Url url: String,
    ): BTGOrdersListResponse

    // GET /api/v2/spot/trade/orderInfo
    @GET
    @Headers("Content-Type: application/json", "locale:en-US")
    suspend fun getOpenOrders(
        @Header("ACCESS-KEY") apiKey: String,
        @Header("ACCESS-SIGN") signature: String,
        @Header("ACCESS-TIMESTAMP") timestamp: String,
        @Header("ACCESS-PASSPHRASE") passphrase: String,
        @Url completeUrl: String,
    ): BTGOrdersListResponse

    // GET /api/v2/spot/trade/current-plan-order
    @GET
    @Headers("Content-Type: application/json", "locale:en-US")
    suspend fun getStopOrdersList(
        @Header("ACCESS-KEY") apiKey: String,
        @Header("ACCESS-SIGN") signature: String,
        @Header("ACCESS-TIMESTAMP") timestamp: String,
        @Header("ACCESS-PASSPHRASE") passphrase: String,
        @Url url: String,
    ): BTGStopOrdersListResponse

    // GET /api/v2/spot/account/assets
    @GET
    @Headers("Content-Type: application/json", "locale:en-US")
    suspend fun getBalance(
        @Header("ACCESS-KEY") apiKey: String,
        @Header("ACCESS-SIGN") signature: String,
        @Header("ACCESS-TIMESTAMP") timestamp: String,
        @Header("ACCESS-PASSPHRASE") passphrase: String,
        @Url url: String,
    ): BTGBalanceResponse

    // GET /api/v2/mix/order/orders-history
    @GET
    @Headers("Content-Type: application/json", "locale:en-US")
    suspend fun getFuturesOrdersList(
        @Header("ACCESS-KEY") apiKey: String,
        @Header("ACCESS-SIGN") signature: String,
        @Header("ACCESS-TIMESTAMP") timestamp: String,
        @Header("ACCESS-PASSPHRASE") passphrase: String,
        @Url url: String,
    ): BTGFuturesOrdersListResponse

    // GET /api/v2/mix/order/orders-pending
    @GET
    @Headers("Content-Type: application/json", "locale:en-US")
    suspend fun getFuturesOpenOrders(
        @Header("ACCESS-KEY") apiKey: String,
        @Header("ACCESS-SIGN") signature: String,
        @Header("ACCESS-TIMESTAMP") timestamp: String,
        @Header("ACCESS-PASSPHRASE") passphrase: String,
        @Url url: String,
    ): BTGFuturesOrdersListResponse

    // GET /api/v2/mix/order/orders-plan-pending
    @GET
    @Headers("Content-Type: application/json", "locale:en-US")
    suspend fun getFuturesStopOrdersList(
        @Header("ACCESS-KEY") apiKey: String,
        @Header("ACCESS-SIGN") signature: String,
        @Header("ACCESS-TIMESTAMP") timestamp: String,
        @Header("ACCESS-PASSPHRASE") passphrase: String,
        @Url url: String,
    ): BTGFuturesStopOrdersListResponse

    // GET /api/v2/mix/order/detail
    @GET
    @Headers("Content-Type: application/json", "locale:en-US")
    suspend fun getFuturesOrderDetail(
        @Header("ACCESS-KEY") apiKey: String,
        @Header("ACCESS-SIGN") signature: String,
        @Header("ACCESS-TIMESTAMP") timestamp: String,
        @Header("ACCESS-PASSPHRASE") passphrase: String,
        @Url completeUrl: String,
    ): BTGFuturesOrderDetailResponse

    // GET /api/v2/mix/position/history-position
    @GET
    @Headers("Content-Type: application/json", "locale:en-US")
    suspend fun getFuturesClosedPositions(
        @Header("ACCESS-KEY") apiKey: String,
        @Header("ACCESS-SIGN") signature: String,
        @Header("ACCESS-TIMESTAMP") timestamp: String,
        @Header("ACCESS-PASSPHRASE") passphrase: String,
        @Url url: String,
    ): BTGFuturesClosedPositionsResponse

    // GET /api/v2/mix/account/account
    @GET
    @Headers("Content-Type: application/json", "locale:en-US")
    suspend fun getFuturesSingleAccount(
        @Header("ACCESS-KEY") apiKey: String,
        @Header("ACCESS-SIGN") signature: String,
        @Header("ACCESS-TIMESTAMP") timestamp: String,
        @Header("ACCESS-PASSPHRASE") passphrase: String,
        @Url url: String,
    ): BTGFuturesSingleAccountResponse

    // GET /api/v2/mix/position/single-position
    @GET
    @Headers("Content-Type: application/json", "locale:en-US")
    suspend fun getFuturesSinglePosition(
        @Header("ACCESS-KEY") apiKey: String,
        @Header("ACCESS-SIGN") signature: String,
        @Header("ACCESS-TIMESTAMP") timestamp: String,
        @Header("ACCESS-PASSPHRASE") passphrase: String,
        @Url url: String,
    ): BTGFuturesSinglePositionResponse

    // GET /api/v2/mix/account/accounts
    @GET
    @Headers("Content-Type: application/json", "locale:en-US")
    suspend fun getFuturesBalance(
        @Header("ACCESS-KEY") apiKey: String,
        @Header("ACCESS-SIGN") signature: String,
        @Header("ACCESS-TIMESTAMP") timestamp: String,
        @Header("ACCESS-PASSPHRASE") passphrase: String,
        @Url url: String,
    ): BTGFuturesBalanceResponse

    // POST /api/v2/mix/order/place-order, place-plan-order
    @POST
    @Headers("Content-Type: application/json", "locale:en-US")
    suspend fun createOrderWithChannel(
        @Header("ACCESS-KEY") apiKey: String,
        @Header("ACCESS-SIGN") signature: String,
        @Header("ACCESS-TIMESTAMP") timestamp: String,
        @Header("ACCESS-PASSPHRASE") passphrase: String,
        @Header("X-CHANNEL-API-CODE") channelCode: String?,
        @Url url: String,
        @Body body: RequestBody,
    ): BTGCreateOrderResponse

    // POST /api/v2/spot/trade/place-order, place-plan-order
    @POST
    @Headers("Content-Type: application/json", "locale:en-US")
    suspend fun createFuturesOrderWithChannel(
        @Header("ACCESS-KEY") apiKey: String,
        @Header("ACCESS-SIGN") signature: String,
        @Header("ACCESS-TIMESTAMP") timestamp: String,
        @Header("ACCESS-PASSPHRASE") passphrase: String,
        @Header("X-CHANNEL-API-CODE") channelCode: String?,
        @Url url: String,
        @Body body: RequestBody,
    ): BTGCreateOrderResponse

    // POST /api/v2/mix/order/cancel-order, cancel-plan-order
    @POST
    @Headers("Content-Type: application/json", "locale:en-US")
    suspend fun queryFuturesOrderDetail(
        @Header("ACCESS-KEY") apiKey: String,
        @Header("ACCESS-SIGN") signature: String,
        @Header("ACCESS-TIMESTAMP") timestamp: String,
        @Header("ACCESS-PASSPHRASE") passphrase: String,
        @Url completeUrl: String,
        @Body requestBody: RequestBody,
    ): BTGAPIResponseBaseObject

    // POST /api/v2/spot/trade/cancel-order, cancel-plan-order
    @POST
    @Headers("Content-Type: application/json", "locale:en-US")
    suspend fun queryOrderDetail(
        @Header("ACCESS-KEY") apiKey: String,
        @Header("ACCESS-SIGN") signature: String,
        @Header("ACCESS-TIMESTAMP") timestamp: String,
        @Header("ACCESS-PASSPHRASE") passphrase: String,
        @Url completeUrl: String,
        @Body requestBody: RequestBody,
    ): BTGOrderDetailResponse

    // POST /api/v2/mix/account/set-leverage
    @POST
    @Headers("Content-Type: application/json", "locale:en-US")
    suspend fun cancelFuturesOrder(
        @Header("ACCESS-KEY") apiKey: String,
        @Header("ACCESS-SIGN") signature: String,
        @Header("ACCESS-TIMESTAMP") timestamp: String,
        @Header("ACCESS-PASSPHRASE") passphrase: String,
        @Url url: String,
        @Body body: RequestBody,
    ): BTGAPIResponseBaseObject

    // POST /api/v2/mix/account/set-margin-mode
    @POST
    @Headers("Content-Type: application/json", "locale:en-US")
    suspend fun cancelSpotOrder(
        @Header("ACCESS-KEY") apiKey: String,
        @Header("ACCESS-SIGN") signature: String,
        @Header("ACCESS-TIMESTAMP") timestamp: String,
        @Header("ACCESS-PASSPHRASE") passphrase: String,
        @Url url: String,
        @Body body: RequestBody,
    ): BTGAPIResponseBaseObject

    // POST /api/v2/mix/account/set-position-mode
    @POST
    @Headers("Content-Type: application/json", "locale:en-US")
    suspend fun cancelStopOrder(
        @Header("ACCESS-KEY") apiKey: String,
        @Header("ACCESS-SIGN") signature: String,
        @Header("ACCESS-TIMESTAMP") timestamp: String,
        @Header("ACCESS-PASSPHRASE") passphrase: String,
        @Url url: String,
        @Body body: RequestBody,
    ): BTGAPIResponseBaseObject

    // GET {base}myTrades: the signature travels in the query, the key in its header
    @GET
    suspend fun getTradeHistory(@Header("ACCESS-KEY") apiKey: String, @Url url: String): KUCOrderTradesResponse

    // GET {base}userTrades, signed as getTradeHistory
    @GET
    suspend fun getUserTrades(@Header("ACCESS-KEY") apiKey: String, @Url url: String): KUCOrderTradesResponse
}
