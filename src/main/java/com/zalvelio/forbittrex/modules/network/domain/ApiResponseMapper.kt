/*
 * Builds the exchange's spot and futures REST requests from the app's KT request models and turns
 * the answers back into KT tickers, balances, positions, candles, trades and order lists. A public
 * fetch, update, cancel or check method wraps one request builder in safeApiCall and hands the
 * resulting Resource to a private map function that converts the BTG or KUC body. The builder is
 * either a nested call class or a fetch or send method. Balance and position readers coordinate
 * through the shared requestedTypes list: a fetch marks its endpoint before sending and the
 * matching mapper unmarks it. A reader that finds the mark waits and retries; otherwise it reads
 * the response store or fetches. Two toOrderDetailItem extensions turn exchange order records into
 * KTOrderDetailItem, classifying trigger orders against the last price that MarketStatsStore
 * holds.
 */
package com.zalvelio.forbittrex.modules.network.domain

import app.util.AppConstants
import app.util.AppConstants.KlineInterval
import app.util.AppConstants.MarginMode
import app.util.AppConstants.OrderParameterValue
import app.util.AppConstants.OrderSideValue
import app.util.AppConstants.OrderTypeValue
import app.util.AppConstants.TriggerTypeValue
import app.util.FormatUtils
import app.util.MarketStatsStore
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError
import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository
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
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.LeverageItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAPIPermissionsItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAllTickersItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTClosedPositionDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTKlineItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTKlinesList
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTLastTradeItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTLastTradesList
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarkInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketBalanceItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketBalancesItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderBookEntryItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderBookItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTPositionInfoEntryItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTPositionInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTTicker24hItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTWalletItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTAllTickersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTCancelOrderRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTCheckAPICredentialsRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTClosedOrdersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTClosedPositionsRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTEmptyResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTGetPositionInfoRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTKlinesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTLastTradesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarginModeType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarkInfoRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarketBalancesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOpenOrdersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderBookRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderDetailRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSide
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderStatus
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderTradesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTPositionSide
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTicker24hRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTimeInForceType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTriggerType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdateLeverageRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdateMarginModeRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdatePositionModeRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTWalletRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCOrderTradesResponse
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository
import java.util.ArrayList
import java.util.Locale
import java.util.SortedMap
import java.util.TreeMap
import kotlin.math.abs
import kotlinx.coroutines.delay
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import settings.AppSettings

/**
 * Runs the exchange's REST calls and maps their answers into the app's KT models. Every call runs
 * inside safeApiCall; its Resource then goes to a map* function, which passes a Failure through
 * unchanged and turns a body whose isSuccess() is false into ERROR_CODE_0001 carrying the
 * exchange's message.
 *
 * Each nested call class picks a sandbox or live base from useSandbox, builds the URL, and returns
 * the raw result of one client call. Signed calls sign the string timestamp + HTTP method + path +
 * body (or query string) and send that same timestamp with the request; changing the body, path or
 * query after signing would break the signature.
 *
 * retryDelayMillis is the pause between checks while a request for the same endpoint is in flight
 * (requestedTypes); responseStore keeps the last answer of each endpoint; requestExecutor paces the
 * public calls and gives their service; clientFactory gives the service of the signed calls.
 */
open class ApiResponseMapper(
    private val retryDelayMillis: Long,
    private val responseStore: ResponseStore,
    private val requestExecutor: ApiRequestRunner,
    private val clientFactory: ExchangeClientFactory,
) : SafeApiCall {
    /**
     * Holds at most one entry per endpoint while that endpoint's request is in flight.
     * addRequestedType appends the entry before sending. The matching mapper
     * (mapFuturesAccountPosition, mapFuturesMarginPosition, mapFuturesBalance or mapSpotBalance)
     * removes it through removeItem, whatever the answer. isSupported reads this list, and the
     * position and market-balance readers wait retryDelayMillis and retry while their endpoint is
     * listed. If an entry is never removed, those readers keep retrying.
     */
    private val requestedTypes = ArrayList<ApiEndpoint>()

    /**
     * Base64 HMAC-SHA256 of [message] keyed with [postfix]: the request signature when the key is
     * the API secret.
     */
    override fun signRequest(message: String, postfix: String): String {
        // signQuery sends every signature through here with the credentials' API secret as
        // postfix, so a change here changes the signature of every signed call at once.
        return hmacSha256Base64(message, postfix)
    }

    /**
     * Public 24h ticker request for one spot symbol. It needs no credentials, so it uses the
     * service from requestExecutor rather than getClient. The symbol goes into the query as it is;
     * for example, symbol BTCUSDT yields the tickers path followed by "?symbol=BTCUSDT".
     */
    private class SpotTickerCall(
        private val useSandbox:  Boolean,
        private val request:     KTTicker24hRequest,
        private val mapper:      ApiResponseMapper,
    ) {
        suspend operator fun invoke(): BTGMarketSummaryResponse {
            // The sandbox base carries a v1 version prefix and the live base a v2 prefix, and the
            // same relative path is appended to either; only useSandbox chooses between them.
            val spotTickerEndpoint =  if (useSandbox) "https://openapi-sandbox.kucoin.com/api/v1/" else "https://api.bitget.com/api/v2/"
            val symbol = request.infoItem.symbol
            val url = "${spotTickerEndpoint}spot/market/tickers?symbol=$symbol"
            // Waits the pacing delay that requestExecutor gives for the item's trading mode before
            // the request goes out; an offset of zero or less sends at once.
            delay(mapper.getTimeOffset(request.infoItem.tradingMode))
            return this.mapper.getRequestSettings().getMarketSummary(url)
        }
    }

    /**
     * Signed GET for the spot order history. When allSymbols is set the symbol key is left out, so
     * the query has no symbol filter. The fixed limit of 100 caps one answer, and no paging
     * parameter is sent. mapOrders later keeps only the filled orders.
     */
    private class SpotOrderHistoryCall(
        private val useSandbox: Boolean,
        private val request:    KTClosedOrdersRequest,
        private val mapper:     ApiResponseMapper,
    ) {
        suspend operator fun invoke(): BTGOrdersListResponse {
            val baseUrl = if (useSandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"
            // A sorted map yields its keys in alphabetical order, so the query string comes out
            // the same each time it is built, for example "limit=100&symbol=BTCUSDT".
            val queryParams = sortedMapOf<String, String>()
            if (!request.allSymbols) {
                queryParams["symbol"] = request.infoItem.symbol
            }
            queryParams["limit"] = "100"
            val timestamp = mapper.getRequestTimestamp2()
            val queryString = mapper.buildQueryString(queryParams)
            // Because limit is always set, the map is never empty and the "?" is always present.
            // For timestamp T the signed text is
            // "TGET/api/v2/spot/trade/history-orders?limit=100&symbol=BTCUSDT", with no separators
            // between its parts.
            val signData = "${timestamp}GET/api/v2/spot/trade/history-orders${if (queryParams.isNotEmpty()) "?" else ""}${queryString}"
            val url = "${baseUrl}/api/v2/spot/trade/history-orders${if (queryParams.isNotEmpty()) "?" else ""}${queryString}"
            // signQuery keys the HMAC with this request's API secret; the key, the passphrase and
            // the same timestamp go to the client as separate arguments below.
            val signature = mapper.signQuery(signData, request.credentials)
            val api = mapper.getClient()

            return api.getPendingOrders(
                apiKey      = request.credentials.apiKey,
                signature   = signature,
                timestamp   = timestamp,
                passphrase  = request.credentials.passphrase,
                url         = url)
        }
    }

    /**
     * Signed GET for the futures order history of one product type, with the same optional symbol
     * and fixed limit of 100 as the spot history call. The keys sort as limit, productType,
     * symbol, for example "limit=100&productType=USDT-FUTURES&symbol=BTCUSDT" for a USDT market.
     * mapFuturesOrders then keeps only filled orders whose market is not inverse.
     */
    private class FuturesOrderHistoryCall(
        private val useSandbox: Boolean,
        private val request: KTClosedOrdersRequest,
        private val mapper: ApiResponseMapper
    ) {
        suspend operator fun invoke(): BTGFuturesOrdersListResponse {
            val baseUrl = if (useSandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"
            val queryParams = sortedMapOf<String, String>()

            if (!request.allSymbols) {
                queryParams["symbol"] = request.infoItem.symbol
            }
            
            // productTypeOf maps tradingMode "FUT_USDC" to USDC-FUTURES and every other mode to
            // USDT-FUTURES, so this key is present even when the symbol is left out.
            queryParams["productType"] = mapper.productTypeOf(request.infoItem)
            queryParams["limit"] = "100"
            
            val timestamp = mapper.getRequestTimestamp2()
            val queryString = mapper.buildQueryString(queryParams)
            val signData = "${timestamp}GET/api/v2/mix/order/orders-history${if (queryParams.isNotEmpty()) "?" else ""}${queryString}"
            val url = "${baseUrl}/api/v2/mix/order/orders-history${if (queryParams.isNotEmpty()) "?" else ""}${queryString}"
            
            val signature = mapper.signQuery(signData, request.credentials)
            val api = mapper.getClient()
            
            return api.getFuturesOrdersList(
                apiKey      = request.credentials.apiKey,
                signature   = signature,
                timestamp   = timestamp,
                passphrase  = request.credentials.passphrase,
                url         = url)
        }
    }

    /**
     * Spot fills of one order. Unlike the header-signed calls, it signs only the sorted query
     * string, with no timestamp, method or path. The signature is appended to the URL as a
     * parameter, and only the API key goes with the request. The keys sort as orderId then symbol,
     * so the URL ends like "orderId=42&symbol=BTCUSDT&signature=..." for order 42.
     */
    private class SpotUserTradesCall(
        private val useSandbox: Boolean,
        private val request:    KTOrderTradesRequest,
        private val mapper:     ApiResponseMapper,
    ) {
        suspend operator fun invoke(): KUCOrderTradesResponse {
            // The trades path is joined to a base that already ends in an API version, so the full
            // path differs between sandbox and live.
            val spotTradesEndpoint = if (useSandbox) "https://openapi-sandbox.kucoin.com/api/v1/" else "https://api.bitget.com/api/v2/"
            val queryParams = sortedMapOf<String, String>()

            queryParams["symbol"] = request.infoItem.symbol
            queryParams["orderId"] = request.order.orderId

            val queryString = mapper.buildQueryString(queryParams)
            val signature = mapper.signQuery(queryString, request.credentials)
            val url = "${spotTradesEndpoint}myTrades?${queryString}&signature=${signature}"
            // The pacing delay runs after signing here; nothing in the signed text depends on
            // time, so the wait does not change it.
            delay(mapper.getTimeOffset(request.infoItem.tradingMode))
            val api = mapper.getClient()

            return api.getTradeHistory(apiKey = request.credentials.apiKey, url = url)
        }
    }

    /**
     * Futures counterpart of SpotUserTradesCall. It uses the same query keys and the same
     * query-only signature appended to the URL, but it calls the userTrades path on the futures
     * bases and uses getUserTrades on the client.
     */
    private class FuturesUserTradesCall(
        private val useSandbox: Boolean,
        private val request:    KTOrderTradesRequest,
        private val mapper:     ApiResponseMapper,
    ) {
        suspend operator fun invoke(): KUCOrderTradesResponse {
            val futuresTradesEndpoint = if (useSandbox) "https://api-sandbox-futures.kucoin.com/v1/" else "https://api.bitget.com/api/v2/"
            val queryParams = sortedMapOf<String, String>()

            queryParams["symbol"] = request.infoItem.symbol
            queryParams["orderId"] = request.order.orderId

            val queryString = mapper.buildQueryString(queryParams)
            val signature = mapper.signQuery(queryString, request.credentials)
            val url = "${futuresTradesEndpoint}userTrades?${queryString}&signature=${signature}"
            delay(mapper.getTimeOffset(request.infoItem.tradingMode))
            val api = mapper.getClient()

            return api.getUserTrades(apiKey = request.credentials.apiKey, url = url)
        }
    }

    /**
     * Signed GET of the account info that checkApiCredentials maps. Its parameter map is always
     * empty, so buildQueryString returns an empty string, no "?" is added, and the signed text is
     * just the timestamp, GET and the path. It takes the mapper before the request, the reverse of
     * most call classes.
     */
    private class AccountInfoCall(
        private val useSandbox: Boolean,
        private val mapper:     ApiResponseMapper,
        private val request:    KTCheckAPICredentialsRequest,
    ) {
        suspend operator fun invoke(): BTGAPIKeyInfoResponse {
            val baseUrl = if (useSandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"
            val queryParams = sortedMapOf<String, String>()
            val timestamp = mapper.getRequestTimestamp2()
            val queryString = mapper.buildQueryString(queryParams)
            val signData = "${timestamp}GET/api/v2/spot/account/info${queryString}"
            val url = "${baseUrl}/api/v2/spot/account/info${queryString}"
            val signature = mapper.signQuery(signData, request.credentials)
            val api = mapper.getClient()

            return api.getApiKeyInfo(
                apiKey      = request.credentials.apiKey,
                signature   = signature,
                timestamp   = timestamp,
                passphrase  = request.credentials.passphrase,
                url         = url)
        }
    }

    /**
     * Public futures ticker for one symbol and its product type, read through requestExecutor's
     * service. For a "FUT_USDC" item the query ends in productType=USDC-FUTURES; every other mode
     * sends USDT-FUTURES. mapFuturesSummary reads only the first data entry of the answer.
     */
    private class FuturesTickerCall(
        private val useSandbox: Boolean,
        private val request:    KTTicker24hRequest,
        private val mapper:     ApiResponseMapper,
    ) {
        suspend operator fun invoke(): BTGMarketFuturesSummaryResponse {
            val futuresTickerEndpoint =  if (useSandbox) "https://api-sandbox-futures.kucoin.com/v1/" else "https://api.bitget.com/api/v2/"
            val symbol = request.infoItem.symbol
            val productType = mapper.productTypeOf(request.infoItem)
            val url = "${futuresTickerEndpoint}mix/market/ticker?symbol=$symbol&productType=$productType"
            delay(mapper.getTimeOffset(request.infoItem.tradingMode))
            return this.mapper.getRequestSettings().getMarketFuturesSummary(url)
        }
    }

    /**
     * Public request for a futures symbol's mark and index price, used by fetchMarkInfo. The query
     * lists productType before symbol; the order is free here because nothing is signed.
     */
    private class FuturesSymbolPriceCall(
        private val useSandbox: Boolean,
        private val request:    KTMarkInfoRequest,
        private val mapper:     ApiResponseMapper,
    ) {
        suspend operator fun invoke(): BTGSymbolInfoResponse {
            val futuresSymbolPriceEndpoint =  if (useSandbox) "https://api-sandbox-futures.kucoin.com/v1/" else "https://api.bitget.com/api/v2/"
            val symbol = request.infoItem.symbol
            val productType = mapper.productTypeOf(request.infoItem)
            val url = "${futuresSymbolPriceEndpoint}mix/market/symbol-price?productType=$productType&symbol=$symbol"
            delay(mapper.getTimeOffset(request.infoItem.tradingMode))
            return this.mapper.getRequestSettings().getSymbolInfo(url)
        }
    }


    /**
     * Public ticker list for one futures product type. The pacing delay is always the one for the
     * "FUTURES" mode, not for the request's tradingMode. productTypeFromMode does use tradingMode,
     * to pick USDC-FUTURES or USDT-FUTURES. mapFuturesTickers saves the answer for
     * getAllFuturesTickers.
     */
    suspend fun allTickersFetch(useSandbox: Boolean, request: KTAllTickersRequest): BTGMarketFuturesSummariesResponse {
        val urlString = (if (useSandbox) "https://api-sandbox-futures.kucoin.com/v1/" else "https://api.bitget.com/api/v2/") +
                "mix/market/tickers?productType=" + productTypeFromMode(request.tradingMode)

        delay(getTimeOffset("FUTURES"))
        return getRequestSettings().getMarketFuturesSummaries(urlString)
    }

    /**
     * Signed GET of closed futures positions for the request's product type, at most 100 per call.
     * Here queryString already includes the leading "?", so the signed text and the URL are built
     * from the same piece. For timestamp T the signed text is
     * "TGET/api/v2/mix/position/history-position?limit=100&productType=USDT-FUTURES". No pacing
     * delay is applied.
     */
    suspend fun closedPositionsFetch(useSandbox: Boolean, request: KTClosedPositionsRequest): BTGFuturesClosedPositionsResponse {
        val baseUrl = if (useSandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"

        val queryMap = sortedMapOf<String, String>()
        queryMap["productType"] = productTypeFromMode(request.tradingMode)
        queryMap["limit"] = "100"

        val timestamp = getRequestTimestamp2()
        val queryString = (if (queryMap.isNotEmpty()) "?" else "") + buildQueryString(queryMap)
        val endpoint = "/api/v2/mix/position/history-position"
        val urlString = baseUrl + endpoint + queryString

        val signQuery = timestamp + "GET" + endpoint + queryString

        val signature = signQuery(signQuery, request.credentials)

        return getClient().getFuturesClosedPositions(request.credentials.apiKey,
            signature, timestamp, request.credentials.passphrase, urlString)
    }

    /**
     * Signed GET of pending futures orders, built like closedPositionsFetch: an optional symbol,
     * productType from the item, limit 100, and a "?"-prefixed query shared by the signed text and
     * the URL. fetchOpenOrders maps the answer through mapFuturesOpenOrders.
     */
    suspend fun openOrdersFetch(useSandbox: Boolean, request: KTOpenOrdersRequest): BTGFuturesOrdersListResponse {
        val baseUrl = if (useSandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"

        val queryMap = sortedMapOf<String, String>()
        if (!request.allSymbols)
            queryMap["symbol"] = request.infoItem.symbol
        queryMap["productType"] = productTypeOf(request.infoItem)
        queryMap["limit"] = "100"

        val timestamp = getRequestTimestamp2()
        val queryString = (if (queryMap.isNotEmpty()) "?" else "") + buildQueryString(queryMap)
        val endpoint = "/api/v2/mix/order/orders-pending"
        val urlString = baseUrl + endpoint + queryString

        val signQuery = timestamp + "GET" + endpoint + queryString

        val signature = signQuery(signQuery, request.credentials)

        return getClient().getFuturesOpenOrders(request.credentials.apiKey,
            signature, timestamp, request.credentials.passphrase, urlString)
    }

    /**
     * Public ticker list for all spot markets. It takes no symbol or request, and the pacing delay
     * is the one for the "EXCHANGE" mode. mapSpotTickers saves the answer under
     * SPOT_ALL_MARKETS_TICKERS.
     */
    suspend fun spotTickersFetch(useSandbox: Boolean): BTGMarketSummariesResponse {
        val urlString = (if (useSandbox) "https://openapi-sandbox.kucoin.com/api/v1/" else "https://api.bitget.com/api/v2/") +
                "spot/market/tickers"

        delay(getTimeOffset("EXCHANGE"))
        return getRequestSettings().getMarketSummaries(urlString)
    }

    /**
     * Builds, signs and sends a futures order as a JSON body. The body gets symbol, productType
     * and the upper-cased trading market as margin coin, then side, the order-type fields, trigger
     * type, margin mode and hedge-mode fields. The endpoint starts as the plain order path and
     * switches to the plan-order path for the four trigger types. Both the path and the serialized
     * body are part of the signed text, so they must be final before signing. fetchOrder maps the
     * answer with mapCreatedOrder.
     */
    suspend fun placeOrderSend(useSandbox: Boolean, request: KTOrderRequest): BTGCreateOrderResponse {
        val baseUrl: String
        var endpoint: String
        baseUrl = if (useSandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"

        endpoint = "/api/v2/mix/order/place-order"

        val jsonObject = JSONObject()
        jsonObject.put("symbol", request.infoItem.symbol)
        jsonObject.put("productType", productTypeOf(request.infoItem))
        // uppercase(Locale.ROOT) keeps the margin coin independent of the device locale's case
        // rules; for example, "usdt" becomes "USDT" everywhere.
        jsonObject.put("marginCoin", request.infoItem.tradingMarket.uppercase(Locale.ROOT))

        // Only BUY and SELL write a side, and any other side leaves the key out. In hedge mode, a
        // closing order overwrites this value further down.
        when (request.orderSide.type) {
            OrderSideValue.BUY -> {
                jsonObject.put("side", "buy")
            }
            OrderSideValue.SELL -> {
                jsonObject.put("side", "sell")
            }
            else -> {}
        }

        // Without a time in force in the request this is "GTC"; with one, toTimeInForce gives
        // "gtc", "ioc" or "fok". Only the LIMIT branch reads it.
        var timeInForce = request.timeInForce?.let { toTimeInForce(it.type) } ?: "GTC"

        var isPostOnly = false
        var isReduceOnly = false
        // Scans all order parameters once. POST_ONLY replaces the force value of a limit order,
        // and REDUCE_ONLY is written only in one-way mode, further down. Other parameter types are
        // ignored.
        request.parameters.forEach {
            when (it.type) {
                OrderParameterValue.POST_ONLY -> isPostOnly = true
                OrderParameterValue.REDUCE_ONLY -> isReduceOnly = true
                else -> {}
            }
        }
        // Sent with every order type; mapCreatedOrder later copies the clientOid of the answer
        // into clientOrderId, or an empty string when the answer has none.
        jsonObject.put("clientOid", request.clientOid)

        // Maps the order type to body fields. LIMIT sends price, size and force, and MARKET sends
        // only size. The four trigger types send triggerPrice, size and planType "normal_plan",
        // and the two limit variants also send price. For example, TAKE_PROFIT_LIMIT with trigger
        // 105 and price 104 gives orderType "limit", triggerPrice 105 and price 104 on the
        // plan-order path. STOP_LOSS and TAKE_PROFIT write identical fields, and so do their two
        // limit variants.
        when (request.orderType.type) {
            OrderTypeValue.LIMIT -> {
                jsonObject.put("orderType", "limit")
                // post_only wins over the time in force: a POST_ONLY parameter sends force
                // "post_only" even when the request asks for IOC.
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

                // The endpoint must change here, before signQuery runs below, because the path is
                // part of the signed text.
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

        // The trigger type is sent only when the request carries one. LAST becomes "fill_price"
        // and MARK becomes "mark_price"; any other value, such as INDEX, adds nothing.
        request.triggerType?.let {
            when (it.type) {
                TriggerTypeValue.LAST -> {
                    jsonObject.put("triggerType", "fill_price")
                }
                TriggerTypeValue.MARK -> {
                    jsonObject.put("triggerType", "mark_price")
                }
                else -> {}
            }
        }

        // Every futures order carries a margin mode: isCrossMargin true sends "crossed" and false
        // sends "isolated".
        if (request.isCrossMargin) {
            jsonObject.put("marginMode", "crossed")
        } else {
            jsonObject.put("marginMode", "isolated")
        }

        // reduceOnly is sent only in one-way mode. In hedge mode the tradeSide field below is sent
        // instead, and a REDUCE_ONLY parameter has no effect on the body.
        if (!request.isHedgeMode && isReduceOnly) {
            jsonObject.put("reduceOnly", "yes")
        }
        if (request.isHedgeMode) {
            // Closing in hedge mode sends tradeSide "close" and takes the side from the position,
            // replacing the side written from orderSide: closing a long sends "sell" and closing a
            // short sends "buy". JSONObject.put overwrites the earlier value, so the orderSide of
            // a closing request does not reach the body.
            if (request.isClosing) {
                jsonObject.put("tradeSide", "close")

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
        // The body is serialized once, and this same string is both signed and sent, so the two
        // stay identical character for character.
        val queryString = jsonObject.toString().replace("\n", "")

        val body: RequestBody = queryString.toRequestBody("application/json".toMediaTypeOrNull())
        val signQuery = timestamp + "POST" + endpoint + queryString
        val urlString = baseUrl + endpoint
        val signature = signQuery(signQuery, request.credentials)

        // The pacing delay runs after the timestamp was taken and the body was signed, so the
        // request leaves that many milliseconds after its signed timestamp.
        delay(getTimeOffset(request.infoItem.tradingMode))
        // This call also passes the credentials' brokerId with the signature values; the
        // plain-order and plan-order paths both go through the same client method.
        return getClient().createOrderWithChannel(request.credentials.apiKey,
            signature, timestamp, request.credentials.passphrase, request.credentials.brokerId, urlString, body)
    }

    /**
     * Spot counterpart of placeOrderSend, used by fetchOrderRaw. The JSON body is built inside
     * apply, and the signing and the return also run inside that block, so this refers to the
     * JSONObject and the return leaves placeOrder itself. Market and plain trigger orders send
     * quoteSize instead of size when sizeIsQuote is set. Limit trigger orders send their limit as
     * executePrice rather than price, and every trigger order uses triggerType "fill_price".
     */
    private suspend fun placeOrder(isSandbox: Boolean, request: KTOrderRequest): BTGCreateOrderResponse {
        val endPoint = if (isSandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"
        val parameters = JSONObject().apply {
            put("symbol", request.infoItem.symbol)
            when (request.orderSide.type) {
                AppConstants.OrderSideValue.BUY -> put("side", "buy")
                AppConstants.OrderSideValue.SELL -> put("side", "sell")
                else -> {}
            }
            // Defaults to "gtc" when the request has no time in force; only the LIMIT branch reads
            // it, and POST_ONLY replaces it there.
            val timeInForce = request.timeInForce?.let { toTimeInForce(it.type) } ?: "gtc"
            var isPostOnly = false
            request.parameters.forEach { parameter ->
                when (parameter.type) {
                    AppConstants.OrderParameterValue.POST_ONLY -> isPostOnly = true
                    else -> {}
                }
            }
            // Plain LIMIT and MARKET orders use the place-order path and the four trigger types
            // use the plan-order path; the chosen path goes into both the signed text and the URL.
            var orderPath: String
            put("clientOid", request.clientOid)
            when (request.orderType.type) {
                AppConstants.OrderTypeValue.LIMIT -> {
                    orderPath = "/api/v2/spot/trade/place-order"
                    put("orderType", "limit")
                    if (isPostOnly)
                        put("force", "post_only")
                    else
                        put("force", timeInForce)
                    put("price", request.price)
                    put("size", request.size)
                }
                AppConstants.OrderTypeValue.MARKET -> {
                    orderPath = "/api/v2/spot/trade/place-order"
                    // With sizeIsQuote set, the market order's size is the quote amount: a request
                    // to spend 50 of the quote coin sends size 50 taken from quoteSize rather than
                    // a base quantity.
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
                    // Limit trigger orders carry their limit as executePrice, and their size is
                    // always the base size, even when sizeIsQuote is set.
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
                // OCO and any unlisted type throw IllegalArgumentException before a timestamp is
                // taken or anything is sent.
                AppConstants.OrderTypeValue.OCO -> {
                    orderPath = "/api/v2/spot/trade/place-order"
                    throw IllegalArgumentException("Unsupported order type")
                }
                else -> {
                    orderPath = "/api/v2/spot/trade/place-order"
                    throw IllegalArgumentException("Unsupported order type")
                }
            }
            val signTimeStamp = getRequestTimestamp2()
            // this is the JSONObject being built, so the body holds every field put above; the
            // same string is then signed and sent.
            val body = this.toString().replace("\n", "")
            val reqBody = body.toRequestBody("application/json".toMediaTypeOrNull())
            val message = "$signTimeStamp${"POST"}$orderPath$body"
            val url = endPoint + orderPath
            val credentials = request.credentials
            val signature = signQuery(message, credentials)
            delay(getTimeOffset(request.infoItem.tradingMode))
            val service = getClient()
            return service.createFuturesOrderWithChannel(
                credentials.apiKey, signature, signTimeStamp, credentials.passphrase, credentials.brokerId, url, reqBody
            )
        }
    }
    /**
     * Signed GET of unfilled spot orders: an optional symbol and limit 100, sorted keys, and a
     * "?"-prefixed query shared by the signed text and the URL. No pacing delay is applied.
     * fetchOrderHistory maps the answer through mapSpotOpenOrders.
     */
    private suspend fun openOrders(isSandbox: Boolean, request: KTOpenOrdersRequest): BTGOrdersListResponse {
        val endPoint = if (isSandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"
        val params: SortedMap<String, Any> = sortedMapOf()
        if (!request.allSymbols) params.put("symbol", request.infoItem.symbol)
        params["limit"] = "100"
        val signTimeStamp = getRequestTimestamp2()
        val mParams = if (params.isNotEmpty()) "?" else ""
        val mParamsStr = mParams+buildQueryString(params)
        val path = "/api/v2/spot/trade/unfilled-orders"
        val message = "$signTimeStamp${"GET"}$path$mParamsStr"
        val url = endPoint + path + mParamsStr
        val credentials = request.credentials
        val signature = signQuery(message, credentials)
        val service = getClient()
        return service.getOrdersList(credentials.apiKey, signature, signTimeStamp, credentials.passphrase, url)
    }
    /**
     * Sends a futures leverage change as a signed JSON POST. With hedge position mode and isolated
     * margin only one side is set: isLong true sends longLeverage with holdSide "long", and false
     * sends shortLeverage with holdSide "short". Every other combination, including a null
     * positionMode or marginMode, sends a single leverage field. For example, leverage 10 in
     * one-way mode gives symbol, productType, marginCoin and leverage 10.
     */
    private suspend fun setLeverage(isSandbox: Boolean, request: KTUpdateLeverageRequest): BTGAPIResponseBaseObject {
        val endPoint = if (isSandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"
        val payload = JSONObject()
        payload.put("symbol", request.infoItem.symbol)
        payload.put("productType", productTypeOf(request.infoItem))
        payload.put("marginCoin", request.infoItem.tradingMarket.uppercase())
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
        val service = getClient()
        return service.cancelFuturesOrder(
            credentials.apiKey, signature, signTimeStamp, credentials.passphrase, url, reqBody
        )
    }
    /**
     * Signed GET of pending futures plan orders of type normal_plan, the plan type that
     * placeOrderSend uses for its trigger orders. The keys sort as limit, planType, productType,
     * symbol, for example
     * "?limit=100&planType=normal_plan&productType=USDT-FUTURES&symbol=BTCUSDT". The
     * fetchClosedOrders overload that takes a KTOpenOrdersRequest maps the answer through
     * mapFuturesStopOrders.
     */
    private suspend fun pendingPlanOrders(isSandbox: Boolean, request: KTOpenOrdersRequest): BTGFuturesStopOrdersListResponse {
        val endPoint = if (isSandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"
        val params: SortedMap<String, Any> = sortedMapOf()
        if (!request.allSymbols) params.put("symbol", request.infoItem.symbol)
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
        val service = getClient()
        return service.getFuturesStopOrdersList(credentials.apiKey, signature, signTimeStamp, credentials.passphrase, url)
    }
    /**
     * Sends a signed JSON POST that sets the margin mode of one futures symbol: ISOLATED sends
     * "isolated" and every other mode sends "crossed". The body is signed and sent as the same
     * string, and the pacing delay for the item's trading mode runs before sending.
     */
    private suspend fun setMarginMode(isSandbox: Boolean, request: KTUpdateMarginModeRequest): BTGAPIResponseBaseObject {
        val endPoint = if (isSandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"
        val payload = JSONObject()
        payload.put("symbol", request.infoItem.symbol)
        payload.put("productType", productTypeOf(request.infoItem))
        payload.put("marginCoin", request.infoItem.tradingMarket.uppercase())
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
        val service = getClient()
        return service.cancelSpotOrder(
            credentials.apiKey, signature, signTimeStamp, credentials.passphrase, url, reqBody
        )
    }

    /**
     * Maps the account-info answer into API key permissions for checkApiCredentials. Each area
     * (spot, margin, contract) has a read code and a write code in the permissions list; read is
     * true when either code is present, write only when the write code is. The key counts as the
     * main account when subAccount is empty or equals the userId in AppSettings, and isSubAccount
     * is the negation. With no permissions list, the item keeps its constructor defaults, and none
     * of these fields, userId included, is set.
     */
    private fun checkApiKeyInfo(result: Resource<*>): Resource<KTAPIPermissionsItem> {
        if (result is Resource.Failure) { return result }

        val currentValue = (result as Resource.Success<*>).value as BTGAPIKeyInfoResponse?
        if (currentValue?.isSuccess != true) {
            val genericError = GenericError("ERROR_CODE_0001").withMessage((currentValue)!!.msg)
            return Resource.Failure(genericError)
        }

        val btgResponse = (result as Resource.Success<*>).value as BTGAPIKeyInfoResponse
        val permissionsItem = KTAPIPermissionsItem()
        val permissions = btgResponse.data.permissions
        if (permissions != null) {
            permissionsItem.isSpotRead = permissions.contains("stor") || permissions.contains("stow")
            permissionsItem.isSpotWrite = permissions.contains("stow")
            permissionsItem.isMarginRead = permissions.contains("smor") || permissions.contains("smow")
            permissionsItem.isMarginWrite = permissions.contains("smow")
            permissionsItem.isContractRead = permissions.contains("coor") || permissions.contains("coow")
            permissionsItem.isContractWrite = permissions.contains("coow")
            permissionsItem.hasIpWhitelist = FormatUtils.isNotEmpty(btgResponse.data.ipWhitelist)
            permissionsItem.userId = btgResponse.data.userId
            permissionsItem.isMainAccount = FormatUtils.isNullOrEmpty(btgResponse.data.subAccount) || AppSettings.getInstance().userId.equals(btgResponse.data.subAccount)
            // A sub-account is every account that is not the main one.
            permissionsItem.isSubAccount = !permissionsItem.isMainAccount
        }

        val finalResult: Resource<KTAPIPermissionsItem> = Resource.Success(permissionsItem)

        return finalResult
    }
    private fun mapOrderTrades(result: Resource<*>, input: KTOrderTradesRequest): Resource<ArrayList<KTOrderDetailItem>> {
        if (result is Resource.Failure) { return result }

        val currentValue = (result as Resource.Success<*>).value as KUCOrderTradesResponse?
        if (currentValue?.isSuccess != true) {
            val genericError = GenericError("ERROR_CODE_0001").withMessage((currentValue)!!.msg)
            return Resource.Failure(genericError)
        }

        val btgResponse = (result as Resource.Success<*>).value as KUCOrderTradesResponse
        val orders: ArrayList<KTOrderDetailItem> = ArrayList()

        orders.reverse()


        val finalResult: Resource<ArrayList<KTOrderDetailItem>> = Resource.Success(orders)

        return finalResult
    }
    /**
     * Turns the futures history into a list of filled orders. When the request targets one symbol
     * that its item holds, that item is used for every order. Otherwise each order's symbol is
     * looked up in OrdersRepository for the request's trading mode, and an order whose lookup
     * gives null is skipped. Only orders whose isFilled is true and whose market is not inverse
     * are kept.
     */
    private fun mapFuturesOrders(result: Resource<*>, input: KTClosedOrdersRequest): Resource<ArrayList<KTOrderDetailItem>> {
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
                // The elvis continue applies to the result of the whole if-else, so a null from
                // either branch skips this order.
                val infoItem = if (!input.allSymbols && input.infoItem.hasSymbol()) {
                    input.infoItem
                } else {
                    OrdersRepository.getDefaultInstance().getExchangeInfo(item.symbol, input.infoItem.tradingMode)
                } ?: continue
                val orderItem: KTOrderDetailItem = item.toOrderDetailItem(infoItem)
                if (orderItem.isFilled && !orderItem.infoItem.isInverse) {
                    orders.add(orderItem)
                }
            }
        }

        val finalResult: Resource<ArrayList<KTOrderDetailItem>> = Resource.Success(orders)

        return finalResult
    }
    /**
     * Maps the first entry of a futures ticker answer; the opening price comes from open24h.
     * change24h is scaled by 100, so "0.0125" becomes 1.25.
     */
    private fun mapFuturesSummary(result: Resource<*>): Resource<KTTicker24hItem> {
        if (result is Resource.Failure) { return result }

        val btgResponse = (result as Resource.Success<*>).value as BTGMarketFuturesSummaryResponse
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
    /**
     * Spot counterpart of mapFuturesOrders. It makes the same choice between the request's item
     * and a per-symbol lookup and skips orders with no match. Only filled orders are kept, and
     * there is no inverse filter here.
     */
    private fun mapOrders(result: Resource<*>, input: KTClosedOrdersRequest): Resource<ArrayList<KTOrderDetailItem>> {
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
                val infoItem = if (!input.allSymbols && input.infoItem.hasSymbol()) {
                    input.infoItem
                } else {
                    OrdersRepository.getDefaultInstance().getExchangeInfo(item.symbol, input.infoItem.tradingMode)
                } ?: continue
                val orderItem = item.toOrderDetailItem(infoItem)
                if (orderItem.isFilled) {
                    orders.add(orderItem)
                }
            }
        }


        val finalResult: Resource<ArrayList<KTOrderDetailItem>> = Resource.Success(orders)

        return finalResult
    }
    /**
     * Reads open rather than open24h for the opening price; the change is scaled by 100 as in
     * mapFuturesSummary.
     */
    private fun mapMarketSummary(result: Resource<*>): Resource<KTTicker24hItem> {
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
    /**
     * Builds closed-position items for the request's trading mode. A position whose symbol has no
     * exchange info, or info without a symbol, is skipped, and isLong picks the LONG or SHORT
     * side. closeTotalPos is stored as its absolute value, so "-0.5" becomes 0.5. Create and
     * update times are kept both as raw strings and as parsed longs. finalizeItem runs after every
     * field is set, and only then is the item added.
     */
    private fun mapClosedPositions(result: Resource<*>, input: KTClosedPositionsRequest): Resource<ArrayList<KTClosedPositionDetailItem>> {
        if (result is Resource.Failure) { return result }

        val currentValue = (result as Resource.Success<*>).value as BTGFuturesClosedPositionsResponse?
        if (currentValue?.isSuccess != true) {
            val genericError = GenericError("ERROR_CODE_0001").withMessage((currentValue)!!.msg)
            return Resource.Failure(genericError)
        }

        val btgResponse: ArrayList<KTClosedPositionDetailItem> = ArrayList()
        val response = (result as Resource.Success<*>).value as BTGFuturesClosedPositionsResponse?
        if (response?.data != null) {
            for (item in response.data!!.positions!!) {
                val mInfoItem: ExchangeInfoItem? = OrdersRepository.getDefaultInstance()
                    .getExchangeInfo(item.symbol, input.tradingMode)
                if (mInfoItem == null || !mInfoItem.hasSymbol()) continue
                val side: KTPositionSide = if ((item.isLong)) KTPositionSide(AppConstants.PositionSideValue.LONG)
                else KTPositionSide(AppConstants.PositionSideValue.SHORT)
                val detailItem: KTClosedPositionDetailItem = KTClosedPositionDetailItem(mInfoItem, side)
                detailItem.positionId = item.positionId
                detailItem.openAvgPrice = item.openAvgPrice
                detailItem.closeAvgPrice = item.closeAvgPrice

                val openAvgPriceValue: Double = FormatUtils.parseDoubleSafe(item.openAvgPrice)
                val closeAvgPriceValue: Double = FormatUtils.parseDoubleSafe(item.closeAvgPrice)

                val totalPositionValue: Double = abs(FormatUtils.parseDoubleSafe(item.closeTotalPos))

                detailItem.closeTotalPosition = FormatUtils.formatPlainValue(totalPositionValue)

                // entryPrice and exitPrice come from the item's own totalPosition and price
                // values, read after the fields above were set; exitPrice and exitPriceAlt receive
                // the same product.
                detailItem.entryPrice = FormatUtils.formatPlainValue(FormatUtils.multiplyScaled(detailItem.totalPosition, detailItem.entryPriceValue))
                detailItem.exitPrice = FormatUtils.formatPlainValue(FormatUtils.multiplyScaled(detailItem.totalPosition, detailItem.exitPriceValue))
                detailItem.exitPriceAlt = FormatUtils.formatPlainValue(FormatUtils.multiplyScaled(detailItem.totalPosition, detailItem.exitPriceValue))
                detailItem.setPnl(item.pnl.orEmpty())

                detailItem.createTime = item.ctime.orEmpty()
                val createTsValue = FormatUtils.parseLongSafe(item.ctime)
                detailItem.setCreateTimestamp(createTsValue)

                detailItem.updateTime = item.utime.orEmpty()
                val updateTsValue = FormatUtils.parseLongSafe(item.utime)
                detailItem.setUpdateTimestamp(updateTsValue)

                detailItem.finalizeItem()
                btgResponse.add(detailItem)
            }
        }

        val finalResult: Resource<ArrayList<KTClosedPositionDetailItem>> = Resource.Success(btgResponse)

        return finalResult
    }
    /**
     * Maps every futures ticker into a KTAllTickersItem keyed by joinWithUnderscore of the symbol
     * and the request's trading mode. The opening price comes from openUtc, the change is scaled
     * by 100, and the time is the local clock. The item is then saved under the USDC or USDT store
     * key, the same choice that getAllFuturesTickers makes when reading.
     */
    private fun mapFuturesTickers(result: Resource<*>, input: KTAllTickersRequest): Resource<KTAllTickersItem> {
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
            allTickersItem[FormatUtils.joinWithUnderscore(item.symbol, input.tradingMode)] = tickerItem
        }


        val finalResult: Resource<KTAllTickersItem> = Resource.Success(allTickersItem)

        if (input.tradingMode == "FUT_USDC") {
            saveToStore(allTickersItem, ApiEndpoint.FUTURES_ALL_MARKETS_TICKERS_USDC)
        } else {
            saveToStore(allTickersItem, ApiEndpoint.FUTURES_ALL_MARKETS_TICKERS_USDT)
        }
        return finalResult
    }
    /**
     * Turns a successful order answer into a one-element list holding an OPEN order built from the
     * request's item, type and side. The order takes the answer's orderId and clientOid, and a
     * missing clientOid becomes an empty string. A successful answer without data becomes a plain
     * GenericError failure. Both fetchOrder and fetchOrderRaw use this mapper.
     */
    private fun mapCreatedOrder(result: Resource<*>, input: KTOrderRequest): Resource<ArrayList<KTOrderDetailItem>> {
        if (result is Resource.Failure) { return result }

        val currentValue = (result as Resource.Success<*>).value as BTGCreateOrderResponse?
        if (currentValue?.isSuccess != true) {
            val genericError = GenericError("ERROR_CODE_0001").withMessage((currentValue)!!.msg)
            return Resource.Failure(genericError)
        }

        val btgResponse: BTGCreateOrderResponse? = (result as Resource.Success<*>).value as BTGCreateOrderResponse?
        val orders: ArrayList<KTOrderDetailItem> = ArrayList()
        if (btgResponse?.data != null) {
            val orderItem = KTOrderDetailItem(input.infoItem, input.orderType, input.orderSide, KTOrderStatus(AppConstants.OrderStatusValue.OPEN))
            orderItem.orderId = btgResponse.data.orderId
            orderItem.clientOrderId = btgResponse.data.clientOid ?: ""
            orders.add(orderItem)
        } else {
            val genericError = GenericError()
            return Resource.Failure(genericError)
        }


        val finalResult: Resource<ArrayList<KTOrderDetailItem>> = Resource.Success(orders)

        return finalResult
    }
    /**
     * Maps every spot ticker into a KTAllTickersItem through addTicker, with keys joined from the
     * symbol and the request's trading mode. It then saves the item under SPOT_ALL_MARKETS_TICKERS
     * for getAllSpotTickers. With no data, the empty item is still saved and returned as a
     * success.
     */
    private fun mapSpotTickers(
        responseResource: Resource<*>,
        request: KTAllTickersRequest
    ): Resource<KTAllTickersItem> {
        val response: KTAllTickersItem

        when (responseResource) {
            is Resource.Failure -> return responseResource
            is Resource.Success -> {
                response = KTAllTickersItem()
                val bodyContent = responseResource.value as BTGMarketSummariesResponse
                val dataItems = bodyContent.data

                if (dataItems != null) {
                    for (data in dataItems) {
                        val symbol = data.symbol

                        val ktTicker24hItem = KTTicker24hItem(
                            symbol,
                            FormatUtils.parseDoubleSafe(data.high24h),
                            FormatUtils.parseDoubleSafe(data.low24h),
                            FormatUtils.parseDoubleSafe(data.open),
                            FormatUtils.parseDoubleSafe(data.lastPr),
                            FormatUtils.parseDoubleSafe(data.bidPr),
                            FormatUtils.parseDoubleSafe(data.askPr),
                            FormatUtils.parseDoubleSafe(data.quoteVolume),
                            FormatUtils.parseDoubleSafe(data.baseVolume),
                            FormatUtils.multiplyScaled(
                                FormatUtils.parseDoubleSafe(data.change24h),
                                100.0
                            ),
                            FormatUtils.parseLongSafe(FormatUtils.currentTimeMillisString())
                        )

                        val key = FormatUtils.joinWithUnderscore(symbol, request.tradingMode)
                        response.addTicker(key, ktTicker24hItem)
                    }
                }

                saveToStore(response, ApiEndpoint.SPOT_ALL_MARKETS_TICKERS)

                return Resource.Success(response)
            }
        }
    }

    /**
     * Maps the futures account answer into position info with a bothEntry and, in hedge mode,
     * separate long and short entries. useOfflineStore is true when fetchFuturesAccountPosition
     * re-maps a stored answer, which keeps that answer from being saved again. A successful live
     * answer is saved before mapping, so the store holds the raw body rather than the mapped item.
     */
    private fun mapFuturesAccountPosition(
        responseResource: Resource<*>,
        request: KTGetPositionInfoRequest,
        useOfflineStore: Boolean = false
    ): Resource<KTPositionInfoItem> {

        val responseKey = ApiEndpoint.FUTURES_ACCOUNT_POSITION
        // As in mapFuturesMarginPosition, the request is no longer in flight once its answer is
        // here, whatever the answer is.
        removeItem(responseKey)


        val response: KTPositionInfoItem
        when (responseResource) {
            is Resource.Failure -> return responseResource
            is Resource.Success -> {

                val bodyContent = responseResource.value as BTGFuturesSingleAccountResponse

                if (bodyContent.isSuccess) {
                    if (!useOfflineStore)
                        saveToStore(bodyContent, responseKey)
                } else {
                    val errorCode = "ERROR_CODE_0001"
                    val error = GenericError(errorCode).withMessage(bodyContent.msg)
                    return Resource.Failure(error)
                }

                response = KTPositionInfoItem(request.infoItem)
                response.isDualSidePosition = false

                val data = bodyContent.data

                val entryViewLong = KTPositionInfoEntryItem(request.infoItem)

                // Only "crossed" means CROSS; any other value, including null, counts as ISOLATED,
                // and the leverage then comes from the long isolated value.
                val marginMode =
                    if ("crossed" == data.marginMode) AppConstants.MarginMode.CROSS else AppConstants.MarginMode.ISOLATED
                entryViewLong.marginMode = KTMarginModeType(marginMode)
                if (marginMode == AppConstants.MarginMode.CROSS) {
                    entryViewLong.leverage = data.crossedMarginLeverage ?: ""
                }
                else {
                    entryViewLong.leverage = data.isolatedLongLever ?: ""
                }
                // A positive leverage is rewritten to two decimals by formatDecimalWithPrecision;
                // an empty or non-positive value is left as it came.
                if (FormatUtils.isPositiveNumber(entryViewLong.leverage)) {
                    val useLeverage = FormatUtils.formatDecimalWithPrecision(
                        FormatUtils.parseDoubleSafe(entryViewLong.leverage),
                        2
                    )
                    entryViewLong.leverage = useLeverage
                }

                response.bothEntry = entryViewLong

                val holdModel = data.posMode ?: ""

                // In hedge mode the long and short entries get their own isolated leverages,
                // copied without the two-decimal formatting, and bothEntry stays set with
                // isHedgeMode true. Any other posMode, including a missing one, keeps
                // isDualSidePosition false.
                if ("hedge_mode" == holdModel) {
                    response.isDualSidePosition = true

                    entryViewLong.isHedgeMode = true

                    // In hedge mode each side gets its own isolated leverage
                    val entryViewLongIsolated = KTPositionInfoEntryItem(request.infoItem)
                    entryViewLongIsolated.leverage = data.isolatedLongLever
                    entryViewLongIsolated.isHedgeMode = true

                    response.longEntry = entryViewLongIsolated

                    entryViewLong.isHedgeMode = true

                    val entryViewShort = KTPositionInfoEntryItem(request.infoItem)
                    entryViewShort.leverage = data.isolatedShortLever
                    entryViewShort.isHedgeMode = true

                    response.shortEntry = entryViewShort
                }
                else response.bothEntry = entryViewLong

                return Resource.Success(response)
            }
        }
    }

    /**
     * Only the success flag of the answer is checked; a successful leverage change yields an empty
     * response.
     */
    private fun mapUpdateLeverage(
        responseResource: Resource<*>,
        request: KTUpdateLeverageRequest
    ): Resource<KTEmptyResponse> {
        val response: KTEmptyResponse
        when (responseResource) {
            is Resource.Failure -> return responseResource
            is Resource.Success -> {
                val bodyContent = responseResource.value as BTGAPIResponseBaseObject
                if (bodyContent.isSuccess) {

                } else {
                    val errorCode = "ERROR_CODE_0001"
                    val error = GenericError(errorCode).withMessage(bodyContent.msg)
                    return Resource.Failure(error)
                }
                response = KTEmptyResponse()
                return Resource.Success(response)
            }
        }
    }

    /**
     * Same shape as mapUpdateLeverage for the margin-mode answer: a false flag becomes
     * ERROR_CODE_0001 with the exchange's message, and success gives an empty response.
     */
    private fun mapUpdateMarginMode(
        responseResource: Resource<*>,
        request: KTUpdateMarginModeRequest
    ): Resource<KTEmptyResponse> {
        val response: KTEmptyResponse
        when (responseResource) {
            is Resource.Failure -> return responseResource
            is Resource.Success -> {
                val bodyContent = responseResource.value as BTGAPIResponseBaseObject
                if (bodyContent.isSuccess) {

                } else {
                    val errorCode = "ERROR_CODE_0001"
                    val error = GenericError(errorCode).withMessage(bodyContent.msg)
                    return Resource.Failure(error)
                }
                response = KTEmptyResponse()
                return Resource.Success(response)
            }
        }
    }

    /**
     * Maps the single-position answer, one entry per element of data. Each entry gets margin mode,
     * entry, liquidation and mark prices, size, unrealized PnL, ROE, margin, side and notional.
     * useOfflineStore, set when fetchFuturesMarginPosition re-maps a stored answer, keeps that
     * answer from being written to the store again.
     */
    private fun mapFuturesMarginPosition(
        responseResource: Resource<*>,
        request: KTGetPositionInfoRequest,
        useOfflineStore: Boolean = false
    ): Resource<KTPositionInfoItem> {

        val responseKey = ApiEndpoint.FUTURES_MARGIN_POSITION
        // The request stops counting as in flight before the response is checked. Only a
        // successful response with useOfflineStore false is written to the store.
        removeItem(responseKey)


        val response: KTPositionInfoItem
        when (responseResource) {
            is Resource.Failure -> return responseResource
            is Resource.Success -> {
                val bodyContent = responseResource.value as BTGFuturesSinglePositionResponse
                if (bodyContent.isSuccess) {
                    if (!useOfflineStore)
                        saveToStore(bodyContent, responseKey)
                } else {
                    val errorCode = "ERROR_CODE_0001"
                    val error = GenericError(errorCode).withMessage(bodyContent.msg)
                    return Resource.Failure(error)
                }
                response = KTPositionInfoItem(request.infoItem)
                response.isDualSidePosition = false

                val dataItems = bodyContent.data

                for (data in dataItems) {
                    val entryView = KTPositionInfoEntryItem(request.infoItem)

                    entryView.marginMode = KTMarginModeType(
                        if ("crossed" == data.marginMode) AppConstants.MarginMode.CROSS else AppConstants.MarginMode.ISOLATED
                    )
                    entryView.setEntryPrice(data.openPriceAvg ?: "")
                    entryView.leverage = data.leverage ?: ""
                    if (FormatUtils.isPositiveNumber(entryView.leverage)) {
                        val useLeverage = FormatUtils.formatDecimalWithPrecision(
                            FormatUtils.parseDoubleSafe(entryView.leverage),
                            2
                        )
                        entryView.leverage = useLeverage
                    }
                    entryView.setLiquidationPrice(data.liquidationPrice ?: "")
                    entryView.setMarkPrice(data.markPrice ?: "")
                    entryView.setPositionAmount(data.total ?: "")
                    entryView.setUnrealizedProfit(data.unrealizedPL ?: "")
                    // ROE as unrealized PnL over margin size, in percent
                    entryView.setRoe(
                        FormatUtils.formatPlainValue(
                        if (FormatUtils.isPositiveNumber(data.marginSize))
                            FormatUtils.multiplyScaled(
                                FormatUtils.divideScaled(
                                    FormatUtils.parseDoubleSafe(data.unrealizedPL),
                                    FormatUtils.parseDoubleSafe(data.marginSize)
                                ), 100.0
                            )
                        else 0.0
                    ))
                    // The ROE above works out, for example, as 5 over a margin of 50 times 100,
                    // which gives 10. A zero, negative or missing margin size gives 0 without
                    // dividing.
                    entryView.setMargin(data.marginSize ?: "")
                    entryView.setPositionSide(
                        if (data.isLong)
                            KTPositionSide(AppConstants.PositionSideValue.LONG)
                        else KTPositionSide(AppConstants.PositionSideValue.SHORT))
                    // Notional is the absolute size times the mark price, so a short with total -2
                    // at mark 100 gives 200, the same as a long of 2.
                    entryView.setNotional(
                        FormatUtils.formatPlainValue(FormatUtils.multiplyScaled(
                        abs(FormatUtils.parseDoubleSafe(data.total)),
                        FormatUtils.parseDoubleSafe(data.markPrice)
                    )))

                    // Each position overwrites bothEntry, so with several positions it holds the
                    // last one. In hedge mode the entry also goes to longEntry or shortEntry by
                    // its side, and a later position on the same side replaces an earlier one.
                    response.bothEntry = entryView

                    val holdModel = data.posMode ?: ""

                    if ("hedge_mode" == holdModel) {
                        entryView.isHedgeMode = true

                        if (entryView.isLong())
                            response.longEntry = entryView
                        else
                            response.shortEntry = entryView

                        response.isDualSidePosition = true
                    } else
                        response.bothEntry = entryView
                }


                return Resource.Success(response)
            }
        }
    }

    /**
     * Empty-response mapping for a position-mode change, with the same shape as mapUpdateLeverage.
     */
    private fun mapUpdatePositionMode(
        responseResource: Resource<*>,
        request: KTUpdatePositionModeRequest
    ): Resource<KTEmptyResponse> {
        val response: KTEmptyResponse
        when (responseResource) {
            is Resource.Failure -> return responseResource
            is Resource.Success -> {
                val bodyContent = responseResource.value as BTGAPIResponseBaseObject
                if (bodyContent.isSuccess) {

                } else {
                    val errorCode = "ERROR_CODE_0001"
                    val error = GenericError(errorCode).withMessage(bodyContent.msg)
                    return Resource.Failure(error)
                }
                response = KTEmptyResponse()
                return Resource.Success(response)
            }
        }
    }


    private fun mapWalletItem(responseResource: Resource<*>): Resource<KTWalletItem> {
        when (responseResource) {
            is Resource.Failure -> return responseResource
            is Resource.Success -> {

                val response = KTWalletItem()

                return Resource.Success(response)
            }
        }
    }

    /**
     * Maps futures candle rows into KTKlineItem values. A row with fewer than 7 fields is skipped
     * and does not advance index, so the indices stay contiguous. The constructor takes index,
     * high, low, open, close, quote volume, base volume and time. For example, the row [T, 100,
     * 110, 95, 105, 2, 210] gives high 110, low 95, open 100, close 105, quote volume 210 and base
     * volume 2. The list carries the request's interval.
     */
    private fun mapKlines(responseResource: Resource<*>, request: KTKlinesRequest): Resource<KTKlinesList> {
        val response = ArrayList<KTKlineItem>()

        when (responseResource) {
            is Resource.Failure -> return responseResource
            is Resource.Success -> {
                val bodyContent = responseResource.value as BTGHistoryTicksResponse
                if (bodyContent.isSuccess) {

                }
                else {
                    val errorCode = "ERROR_CODE_0001"
                    val error = GenericError(errorCode).withMessage(bodyContent.msg)
                    return Resource.Failure(error)
                }

                val dataItems = bodyContent.data

                // Each row: [0:timestamp, 1:open, 2:high, 3:low, 4:close, 5:base volume, 6:quote volume]
                var index = 0
                for (data in dataItems) {

                    if (data.size >= 7) {
                        response.add(
                            KTKlineItem(
                                index,
                                FormatUtils.parseDoubleSafe(data[2]),
                                FormatUtils.parseDoubleSafe(data[3]),
                                FormatUtils.parseDoubleSafe(data[1]),
                                FormatUtils.parseDoubleSafe(data[4]),
                                FormatUtils.parseDoubleSafe(data[6]),
                                FormatUtils.parseDoubleSafe(data[5]),
                                FormatUtils.normalizeTimestampMillis(
                                    FormatUtils.parseLongSafe(data[0])
                                )
                            )
                        )
                        index++
                    }
                }

                val klineInterval = request.interval
                val list = KTKlinesList(
                    response,
                    klineInterval
                )

                return Resource.Success(list)
            }
        }
    }

    private fun mapWalletItemAlt(responseResource: Resource<*>): Resource<KTWalletItem> {
        when (responseResource) {
            is Resource.Failure -> return responseResource
            is Resource.Success -> {

                val response = KTWalletItem()

                return Resource.Success(response)
            }
        }
    }

    /**
     * Spot variant of mapKlines: a row needs at least 8 fields, and the quote volume comes from
     * index 7 while index 6 is not read. The field order and the contiguous index are the same as
     * in the futures rows.
     */
    private fun mapSpotKlines(responseResource: Resource<*>, request: KTKlinesRequest): Resource<KTKlinesList> {
        val response = ArrayList<KTKlineItem>()

        when (responseResource) {
            is Resource.Failure -> return responseResource
            is Resource.Success -> {
                val bodyContent = responseResource.value as BTGHistoryTicksResponse
                if (bodyContent.isSuccess) {

                }
                else {
                    val errorCode = "ERROR_CODE_0001"
                    val error = GenericError(errorCode).withMessage(bodyContent.msg)
                    return Resource.Failure(error)
                }

                val dataItems = bodyContent.data

                // Each row: [0:timestamp, 1:open, 2:high, 3:low, 4:close, 5:base volume, 7:quote volume]
                var index = 0
                for (data in dataItems) {
                    if (data.size >= 8) {
                        response.add(
                            KTKlineItem(
                                index,
                                FormatUtils.parseDoubleSafe(data[2]),
                                FormatUtils.parseDoubleSafe(data[3]),
                                FormatUtils.parseDoubleSafe(data[1]),
                                FormatUtils.parseDoubleSafe(data[4]),
                                FormatUtils.parseDoubleSafe(data[7]),
                                FormatUtils.parseDoubleSafe(data[5]),
                                FormatUtils.normalizeTimestampMillis(
                                    FormatUtils.parseLongSafe(data[0])
                                )
                            )
                        )
                        index++
                    }
                }

                val klineInterval = request.interval
                val list = KTKlinesList(
                    response,
                    klineInterval
                )
                return Resource.Success(list)
            }
        }
    }

    /**
     * Copies each trade's price, size, buy flag and millisecond-normalized timestamp into the
     * list, in the order of the answer. fetchLastTrades and fetchRecentTrades both use this
     * mapper, so both fill calls must answer with a BTGLastTradesResponse, or the cast throws.
     */
    private fun mapLastTrades(responseResource: Resource<*>, request: KTLastTradesRequest): Resource<KTLastTradesList> {
        val response: KTLastTradesList
        when (responseResource) {
            is Resource.Failure -> return responseResource
            is Resource.Success -> {
                val bodyContent = responseResource.value as BTGLastTradesResponse
                if (bodyContent.isSuccess) {

                } else {
                    val errorCode = "ERROR_CODE_0001"
                    val error = GenericError(errorCode).withMessage(bodyContent.msg)
                    return Resource.Failure(error)
                }

                response = KTLastTradesList()

                val trades = bodyContent.data
                for (trade in trades) {
                    val lastTradeItem = KTLastTradeItem(
                        trade.price,
                        trade.size,
                        trade.isBuy,
                        FormatUtils.normalizeTimestampMillis(trade.timestamp)
                    )
                    response.addTrade(lastTradeItem)
                }

                return Resource.Success(response)
            }
        }
    }

    /**
     * Reads only the mark and index price of the first data entry; the last three constructor
     * arguments are fixed zeros.
     */
    private fun mapMarkInfo(responseResource: Resource<*>): Resource<KTMarkInfoItem> {
        val response: KTMarkInfoItem
        when (responseResource) {
            is Resource.Failure -> return responseResource
            is Resource.Success -> {
                val bodyContent = responseResource.value as BTGSymbolInfoResponse
                if (bodyContent.isSuccess) {

                } else {
                    val errorCode = "ERROR_CODE_0001"
                    val error = GenericError(errorCode).withMessage(bodyContent.msg)
                    return Resource.Failure(error)
                }

                val item = bodyContent.firstData
                response = KTMarkInfoItem(
                    item.symbol,
                    FormatUtils.parseDoubleSafe(item.markPrice),
                    FormatUtils.parseDoubleSafe(item.indexPrice),
                    0.0,
                    0L,
                    0.0
                )

                return Resource.Success(response)
            }
        }
    }



    /**
     * Maps the futures account list into one quote-currency balance. refreshBackground is true
     * when fetchFuturesMarketBalances re-maps a stored answer, which skips the save. The entry
     * whose marginCoin equals the item's quoteCurrency, ignoring case, becomes main. Its locked
     * amount is isolatedMargin when the request's margin mode is ISOLATED and crossedMargin
     * otherwise, a null margin mode included. base is always null, and with no matching entry main
     * is null as well.
     */
    private fun mapFuturesBalance(resource: Resource<BTGFuturesBalanceResponse>, request: KTMarketBalancesRequest, refreshBackground: Boolean = false): Resource<KTMarketBalancesItem> {
        val endpoint = ApiEndpoint.FUTURES_BALANCE
        // The request stops counting as in flight before the result is checked, so a failed or
        // rejected call doesn't keep later calls waiting.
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
                    val searchCurrency = request.infoItem.quoteCurrency
                    // The while(true) runs exactly once because of the break after the try; an
                    // exception inside the scan is swallowed and keeps whatever match was found
                    // before it.
                    while(true) {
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
                    Resource.Success(dataObject)
                }
            }
        }
    }

    /**
     * Maps spot balances for a market's quote and base coins, matching entries by coin and
     * ignoring case. The quote coin becomes main and the base coin becomes base, each with
     * available and locked parsed to doubles. For a BTCUSDT market with quote USDT and base BTC,
     * the scan stops as soon as both are found. Because the base test is an else-if, a market
     * whose base and quote are the same coin fills only main.
     */
    private fun mapSpotBalance(resource: Resource<BTGBalanceResponse>, request: ExchangeInfoItem, refreshBackground: Boolean = false): Resource<KTMarketBalancesItem> {
        val endpoint = ApiEndpoint.SPOT_BALANCE
        // This runs before the result is checked, as in the futures balance, so a failure ends the
        // in-flight mark too.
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
                    // Runs once, as in mapFuturesBalance; a swallowed exception keeps the balances
                    // found so far.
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
                                // Leaves the for loop once both balances are set, and the break
                                // below then ends the single pass.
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

    /**
     * Maps pending futures orders. A request for an inverse market returns an empty list without
     * reading data. Each order uses the request's item when it targets one symbol, or a lookup by
     * the order's symbol otherwise. An order with no match, or one whose conversion throws, is
     * skipped without failing the rest.
     */
    private fun mapFuturesOpenOrders(resource: Resource<BTGFuturesOrdersListResponse>, request: KTOpenOrdersRequest): Resource<List<KTOrderDetailItem>> {
        return when (resource) {
            is Resource.Failure -> {
                resource
            }
            is Resource.Success -> {
                if (!resource.value.isSuccess()) {
                    Resource.Failure(GenericError("ERROR_CODE_0001").withMessage(resource.value.msg))
                } else {
                    if(request.infoItem.isInverse)
                        Resource.Success(mutableListOf<KTOrderDetailItem>())
                    else {
                        val dataObject = mutableListOf<KTOrderDetailItem>()
                        resource.value.data?.orderList?.forEach { it ->
                            try {
                                val exchangeItem = if (request.allSymbols || !request.infoItem.hasSymbol())
                                    OrdersRepository.getDefaultInstance()
                                        .getExchangeInfo(it.symbol, request.infoItem.tradingMode)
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
    }
    /**
     * Spot open orders, mapped per order like mapFuturesOpenOrders but read from the data list
     * directly and without the inverse check.
     */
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
                    resource.value.data?.forEach { it ->
                        try {
                            val exchangeItem = if (request.allSymbols || !request.infoItem.hasSymbol())
                                OrdersRepository.getDefaultInstance()
                                    .getExchangeInfo(it.symbol, request.infoItem.tradingMode)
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
     * Futures plan orders, mapped per order like the open orders. Inverse markets are dropped
     * after conversion by the converted item's infoItem, so an all-symbols request filters each
     * order by its own market.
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
                            val exchangeItem = if (request.allSymbols || !request.infoItem.hasSymbol())
                                OrdersRepository.getDefaultInstance()
                                    .getExchangeInfo(it.symbol, request.infoItem.tradingMode)
                            else {
                                request.infoItem
                            }

                            if (exchangeItem != null) {
                                val orderDetail = it.toOrderDetailItem(exchangeItem)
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
    /**
     * Spot plan orders from the orders list, with the same per-order item choice and skip-on-error
     * rule and no inverse filter.
     */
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
                    resource.value.orders?.forEach { it ->
                        try {
                            val exchangeItem = if (request.allSymbols || !request.infoItem.hasSymbol())
                                OrdersRepository.getDefaultInstance()
                                    .getExchangeInfo(it.symbol, request.infoItem.tradingMode)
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
     * Builds the ask and bid maps from the order-book levels. In each level the first field is the
     * price and the second is the size. A futures size is multiplied by the item's contractSize,
     * so size 3 with contractSize 0.01 gives 0.03. With no data both maps stay empty and the
     * result is still a success.
     */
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
                    // entry. The maps order keys by their numeric value, so "9.8" sorts before
                    // "10.5".
                    val dataAsks = TreeMap<String, KTOrderBookEntryItem>(compareBy { FormatUtils.parseDoubleSafe(it) })
                    val dataBids = TreeMap<String, KTOrderBookEntryItem>(compareBy { FormatUtils.parseDoubleSafe(it) })

                    resource.value.data?.let {
                        it.asks?.forEach { value ->
                            val price = FormatUtils.parseDoubleSafe(value[0])
                            var qty = FormatUtils.parseDoubleSafe(value[1])
                            // futures quantities are scaled by the contract size
                            if(request.infoItem.isFutures)
                                qty = FormatUtils.multiplyScaled(qty, request.infoItem.contractSize)
                            dataAsks[value[0]] = KTOrderBookEntryItem(
                                price = price,
                                quantity = qty,
                            )
                        }

                        it.bids?.forEach { value ->
                            val price = FormatUtils.parseDoubleSafe(value[0])
                            var qty = FormatUtils.parseDoubleSafe(value[1])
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
     * Used by cancelOrder: success yields an empty response, and a false flag yields
     * ERROR_CODE_0001 with the exchange's message.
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
     * Converts the futures order detail through its toOrderDetailItem with the info item of the
     * request's order, not a lookup by symbol.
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
     * Used by cancelOrderRaw: the spot cancel answer is read as an order-detail response, only its
     * success flag matters, and its data is dropped.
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
     * The spot order detail arrives as a list, and only its first element is converted, with the
     * info item of the request's order. An empty list becomes a plain GenericError failure with no
     * message.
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
                        Resource.Failure(GenericError())
                    }
                }
            }
        }
    }

    /**
     * Futures fills of one order, mapped by mapOrderTrades. The second argument fills the call's
     * useSandbox slot, so true selects the sandbox base.
     */
    suspend fun fetchOrderTrades(
        request: KTOrderTradesRequest,
        forceRefresh: Boolean
    ): Resource<ArrayList<KTOrderDetailItem>> {
        val resource = safeApiCall {
            FuturesUserTradesCall(forceRefresh, request, this)()
        }
        return mapOrderTrades(resource, request)
    }

    /**
     * Same mapping as fetchOrderTrades, but the request goes through the spot fills call; this
     * method makes only that one call.
     */
    suspend fun fetchOrderTradesWithFallback(
        request: KTOrderTradesRequest,
        forceRefresh: Boolean
    ): Resource<ArrayList<KTOrderDetailItem>> {
        val resource = safeApiCall {
            SpotUserTradesCall(forceRefresh, request, this)()
        }
        return mapOrderTrades(resource, request)
    }

    /**
     * Futures order history; forceRefresh fills the call's useSandbox slot, as in the other fetch
     * methods here.
     */
    suspend fun fetchClosedOrders(
        request: KTClosedOrdersRequest,
        forceRefresh: Boolean
    ): Resource<ArrayList<KTOrderDetailItem>> {
        val resource = safeApiCall {
            FuturesOrderHistoryCall(forceRefresh, request, this)()
        }
        // Futures history maps through mapFuturesOrders; fetchExchangeClosedOrders is the spot
        // counterpart and maps through mapOrders.
        return mapFuturesOrders(resource, request)
    }

    /**
     * Futures 24h ticker for one symbol; fetch24hTickerRemote is its spot counterpart.
     */
    suspend fun fetch24hTicker(
        request: KTTicker24hRequest,
        forceRefresh: Boolean
    ): Resource<KTTicker24hItem> {
        val response = safeApiCall {
            FuturesTickerCall(forceRefresh, request, this)()
        }
        return mapFuturesSummary(response)
    }

    /**
     * Spot order history through SpotOrderHistoryCall, reduced to filled orders by mapOrders.
     */
    suspend fun fetchExchangeClosedOrders(
        request: KTClosedOrdersRequest,
        forceRefresh: Boolean
    ): Resource<ArrayList<KTOrderDetailItem>> {
        val resource = safeApiCall {
            SpotOrderHistoryCall(forceRefresh, request, this)()
        }
        return mapOrders(resource, request)
    }

    /**
     * Spot 24h ticker for one symbol, mapped with the server's timestamp.
     */
    suspend fun fetch24hTickerRemote(
        request: KTTicker24hRequest,
        forceRefresh: Boolean
    ): Resource<KTTicker24hItem> {
        val response = safeApiCall {
            SpotTickerCall(forceRefresh, request, this)()
        }
        return mapMarketSummary(response)
    }

    // region Closed Positions

    suspend fun fetchClosedPositions(
        request: KTClosedPositionsRequest,
        forceRefresh: Boolean
    ): Resource<ArrayList<KTClosedPositionDetailItem>> {
        // Closed positions for the request's product type; mapClosedPositions skips positions
        // whose symbol has no exchange info.
        val resource = safeApiCall {
            closedPositionsFetch(forceRefresh, request)
        }
        return mapClosedPositions(resource, request)
    }
    // endregion

    // region Futures Symbols

    suspend fun fetchAllFuturesTickers(
        request: KTAllTickersRequest,
        forceRefresh: Boolean
    ): Resource<KTAllTickersItem> {
        // Always asks the exchange. mapFuturesTickers saves the answer, so a later
        // getAllFuturesTickers call with useStored can skip the request.
        val resource = safeApiCall {
            allTickersFetch(forceRefresh, request)
        }
        return mapFuturesTickers(resource, request)
    }

    /**
     * Returns the stored ticker set when useStored is true and the store holds a KTAllTickersItem
     * for that product. The as? cast turns a missing or differently typed entry into null, which
     * falls through to a live fetch.
     */
    suspend fun getAllFuturesTickers(
        request: KTAllTickersRequest,
        forceRefresh: Boolean,
        useStored: Boolean
    ): Resource<KTAllTickersItem> {
        if (useStored) {
            // Only "FUT_USDC" selects the USDC store; any other tradingMode reads the USDT store.
            val endpoint = if (request.tradingMode == "FUT_USDC")
                ApiEndpoint.FUTURES_ALL_MARKETS_TICKERS_USDC
            else
                ApiEndpoint.FUTURES_ALL_MARKETS_TICKERS_USDT

            val stored = loadFromStore(endpoint) as? KTAllTickersItem
            if (stored != null) return Resource.Success(stored)
        }
        return fetchAllFuturesTickers(request, forceRefresh)
    }

    // endregion

    // region Order crud
    suspend fun fetchOrder(
        request: KTOrderRequest,
        forceRefresh: Boolean
    ): Resource<ArrayList<KTOrderDetailItem>> {
        // Places a futures order: placeOrderSend builds and signs the body, and mapCreatedOrder
        // turns the answer into a one-element list.
        val resource = safeApiCall {
            placeOrderSend(forceRefresh, request)
        }
        return mapCreatedOrder(resource, request)
    }

    /**
     * The spot counterpart of fetchOrder.
     */
    suspend fun fetchOrderRaw(
        request: KTOrderRequest,
        forceRefresh: Boolean
    ): Resource<ArrayList<KTOrderDetailItem>> {
        // Places a spot order through placeOrder; an unsupported order type throws inside the
        // lambda given to safeApiCall.
        val resource = safeApiCall {
            placeOrder(forceRefresh, request)
        }
        return mapCreatedOrder(resource, request)
    }
    // endregion

    // region Spot Symbols

    suspend fun fetchAllSpotTickers(
        request: KTAllTickersRequest,
        forceRefresh: Boolean
    ): Resource<KTAllTickersItem> {
        // The request only takes part in mapping; the call itself does not use it.
        val resource = safeApiCall {
            spotTickersFetch(forceRefresh)
        }
        return mapSpotTickers(resource, request)
    }

    /**
     * Same store-first rule as getAllFuturesTickers, but with one store key for all spot markets,
     * whatever the trading mode.
     */
    suspend fun getAllSpotTickers(
        request: KTAllTickersRequest,
        forceRefresh: Boolean,
        useStored: Boolean
    ): Resource<KTAllTickersItem> {
        if (useStored) {
            val stored = loadFromStore(ApiEndpoint.SPOT_ALL_MARKETS_TICKERS) as? KTAllTickersItem
            if (stored != null) return Resource.Success(stored)
        }
        return fetchAllSpotTickers(request, forceRefresh)
    }

    // endregion

    suspend fun fetchPositionInfo(
        request: KTGetPositionInfoRequest,
        isSandbox: Boolean
    ): Resource<KTPositionInfoItem> {
        val resource = safeApiCall {
            // The endpoint is recorded before the request is sent, so a second caller waits for
            // this answer.
            addRequestedType(ApiEndpoint.FUTURES_ACCOUNT_POSITION)
            PositionInfoCall(isSandbox, request, this)
        }
        // mapFuturesAccountPosition removes the mark as its first step, so the mark lasts from
        // before sending until the answer is mapped, success or not.
        return mapFuturesAccountPosition(resource, request)
    }

    /**
     * Reads the futures account position without overlapping requests. When no request for the
     * endpoint is in flight, it serves a stored answer if allowFallback is set and the store has
     * one, and otherwise makes a new request. The wait-and-retry rounds below have no upper limit.
     */
    suspend fun fetchFuturesAccountPosition(
        request: KTGetPositionInfoRequest,
        isSandbox: Boolean,
        allowFallback: Boolean
    ): Resource<KTPositionInfoItem> {
        val endpoint = ApiEndpoint.FUTURES_ACCOUNT_POSITION
        if (!isSupported(endpoint)) {
            if (allowFallback) {
                loadFromStore(endpoint)?.let {
                    // The stored object is cast to BTGFuturesSingleAccountResponse and mapped with
                    // useOfflineStore true, so it is not saved back; a stored object of another
                    // type would make the cast throw ClassCastException.
                    return mapFuturesAccountPosition(Resource.Success(it as BTGFuturesSingleAccountResponse), request, true)
                }
            }
            return fetchPositionInfo(request, isSandbox)
        }

        // A request for this endpoint is in flight: wait the configured delay, then try again.
        delay(retryDelayMillis)
        return fetchFuturesAccountPosition(request, isSandbox, allowFallback)
    }

    /**
     * Sends a leverage change and maps only its success flag.
     */
    suspend fun updateLeverage(
        request: KTUpdateLeverageRequest,
        isSandbox: Boolean
    ): Resource<KTEmptyResponse> {
        val resource = safeApiCall {
            setLeverage(isSandbox, request)
        }
        return mapUpdateLeverage(resource, request)
    }

    /**
     * Sends a margin mode change and maps only its success flag.
     */
    suspend fun updateMarginMode(
        request: KTUpdateMarginModeRequest,
        isSandbox: Boolean
    ): Resource<KTEmptyResponse> {
        val resource = safeApiCall {
            setMarginMode(isSandbox, request)
        }
        return mapUpdateMarginMode(resource, request)
    }

    /**
     * Single-position request: the FUTURES_MARGIN_POSITION mark is set before sending and cleared
     * by mapFuturesMarginPosition.
     */
    suspend fun fetchSinglePosition(
        request: KTGetPositionInfoRequest,
        isSandbox: Boolean
    ): Resource<KTPositionInfoItem> {
        val resource = safeApiCall {
            addRequestedType(ApiEndpoint.FUTURES_MARGIN_POSITION)
            SinglePositionCall(isSandbox, request, this)
        }
        return mapFuturesMarginPosition(resource, request)
    }

    /**
     * Margin-position counterpart of fetchFuturesAccountPosition. It uses the same in-flight wait
     * and the same optional store fallback, mapped with useOfflineStore true, and makes a live
     * fetch otherwise.
     */
    suspend fun fetchFuturesMarginPosition(
        request: KTGetPositionInfoRequest,
        isSandbox: Boolean,
        allowFallback: Boolean
    ): Resource<KTPositionInfoItem> {
        val endpoint = ApiEndpoint.FUTURES_MARGIN_POSITION
        if (!isSupported(endpoint)) {
            if (allowFallback) {
                loadFromStore(endpoint)?.let {
                    return mapFuturesMarginPosition(Resource.Success(it as BTGFuturesSinglePositionResponse), request, true)
                }
            }
            return fetchSinglePosition(request, isSandbox)
        }

        // A request for this endpoint is in flight: wait the configured delay, then try again.
        delay(retryDelayMillis)
        return fetchFuturesMarginPosition(request, isSandbox, allowFallback)
    }

    suspend fun updatePositionMode(
        request: KTUpdatePositionModeRequest,
        isSandbox: Boolean
    ): Resource<KTEmptyResponse> {
        val resource = safeApiCall {
            // This call takes the mapper before the request, unlike setLeverage and
            // setMarginMode.
            SetPositionModeCall(isSandbox, this, request)
        }
        return mapUpdatePositionMode(resource, request)
    }

    suspend fun fetchWallet(
        request: KTWalletRequest,
        isSandbox: Boolean
    ): Resource<KTWalletItem> {
        val resource = safeApiCall {
            // The mapper comes before the request here, as in SetPositionModeCall.
            WalletAccountCall(isSandbox, this, request)
        }
        return mapWalletItem(resource)
    }

    /**
     * Futures candles, mapped by mapKlines, which keeps only rows of at least seven fields.
     */
    suspend fun fetchFuturesKlines(request: KTKlinesRequest, isSandbox: Boolean): Resource<KTKlinesList> {
        val resource = safeApiCall {
            KlinesCall(isSandbox, request, this)
        }
        return mapKlines(resource, request)
    }

    suspend fun fetchWalletRequest(
        request: KTWalletRequest,
        isSandbox: Boolean
    ): Resource<KTWalletItem> {
        val resource = safeApiCall {
            SpotAssetsCall(isSandbox, this, request)
        }
        return mapWalletItemAlt(resource)
    }

    /**
     * Fetches klines and maps the response.
     */
    suspend fun fetchSpotKlines(
        request: KTKlinesRequest,
        isSandbox: Boolean,
    ): Resource<KTKlinesList> {
        // mapSpotKlines keeps only rows of at least eight fields and reads the quote volume from
        // the eighth.
        val resource = safeApiCall {
            CandlesFetcher(isSandbox, request, this)()
        }
        return mapSpotKlines(resource, request)
    }

    /**
     * Fetches the last trades and maps the response.
     */
    suspend fun fetchLastTrades(
        data: KTLastTradesRequest,
        env: Boolean,
    ): Resource<KTLastTradesList> {
        val winnerResult = safeApiCall {
            FuturesFillsFetcher(env, data, this)()
        }
        return mapLastTrades(winnerResult, data)
    }

    /**
     * Fetches the last trades through another call and maps the response.
     */
    suspend fun fetchRecentTrades(
        data: KTLastTradesRequest,
        env: Boolean,
    ): Resource<KTLastTradesList> {
        val winnerResult = safeApiCall {
            SpotFillsFetcher(env, data, this)()
        }
        return mapLastTrades(winnerResult, data)
    }

    /**
     * Stores the given response under its type.
     */
    fun saveToStore(
        result: Any?,
        type: ApiEndpoint,
    ) {
        // Any exception from the store is swallowed, so a failed save never turns a mapped success
        // into a failure, and the caller does not learn of it.
        try {
            responseStore.save(result, type)
        } catch (e: Exception) {
        }
    }

    /**
     * Fetches mark info and maps the response.
     */
    suspend fun fetchMarkInfo(data: KTMarkInfoRequest, env: Boolean): Resource<KTMarkInfoItem> {
        val winnerResult = safeApiCall {
            FuturesSymbolPriceCall(env, data, this)()
        }
        return mapMarkInfo(winnerResult)
    }

    /**
     * Marks an endpoint type as requested.
     */
    fun addRequestedType(type: ApiEndpoint) {
        try {
            // The contains check keeps at most one entry per endpoint, so a single removeItem from
            // the mapper clears the endpoint even when two fetches marked it.
            if (!requestedTypes.contains(type)) {
                requestedTypes.add(type)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Clears all cached API responses.
     */
    fun clearStore() {
        // Errors from the store are swallowed, and the in-flight list is left as it is.
        try {
            responseStore.clear()
        } catch (e: Exception) {
        }
    }

    /**
     * Maps kline intervals into Bitget granularity values.
     */
    fun toBitgetGranularity(interval: KlineInterval): String {
        // Each of the nine listed intervals has its own value; for example, M30 gives "30m", and
        // any other interval falls back to "30min".
        return when (interval) {
            KlineInterval.M1 -> "1m"
            KlineInterval.M3 -> "3m"
            KlineInterval.M5 -> "5m"
            KlineInterval.M15 -> "15m"
            KlineInterval.M30 -> "30m"
            KlineInterval.H1 -> "1H"
            KlineInterval.H4 -> "4H"
            KlineInterval.D1 -> "1Dutc"
            KlineInterval.W1 -> "1Wutc"
            else -> "30min"
        }
    }

    /**
     * Resolves the Bitget product type from the item's trading mode.
     */
    fun productTypeOf(item: ExchangeInfoItem): String {
        // Same rule as productTypeFromMode, read from the item's tradingMode: "FUT_USDC" gives
        // USDC-FUTURES and anything else gives USDT-FUTURES.
        return if (item.tradingMode == "FUT_USDC") {
            "USDC-FUTURES"
        } else {
            "USDT-FUTURES"
        }
    }

    /**
     * Fetches futures account balances.
     */
    suspend fun fetchFuturesBalances(
        data: KTMarketBalancesRequest,
        env: Boolean,
    ): Resource<KTMarketBalancesItem> {
        // The FUTURES_BALANCE mark is set inside the lambda before the request, and
        // mapFuturesBalance clears it. The query holds only productType, so for timestamp T the
        // signed text is "TGET/api/v2/mix/account/accounts?productType=USDT-FUTURES". No pacing
        // delay is applied.
        val winnerResult = safeApiCall {
            addRequestedType(ApiEndpoint.FUTURES_BALANCE)
            val base = if (env) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"
            val endpoint = "/api/v2/mix/account/accounts"
            val method = "GET"
            val params = sortedMapOf<String, String>()
            params["productType"] = productTypeOf(data.infoItem)
            val timestamp = getRequestTimestamp2()
            val query = if (params.isNotEmpty()) "?${buildQueryString(params)}" else ""
            val queryString = "$query"
            val payload = "$timestamp$method$endpoint$queryString"
            val url = "$base$endpoint$queryString"
            val sign = signQuery(payload, data.credentials)
            // A new client is created by the factory on every call.
            val service = getClient()
            service.getFuturesBalance(
                data.credentials.apiKey,
                sign,
                timestamp,
                data.credentials.passphrase,
                url,
            )
        }
        return mapFuturesBalance(winnerResult, data)
    }

    /**
     * Determines the Bitget product type from a trading mode.
     */
    fun productTypeFromMode(mode: String): String {
        // Compares the whole mode string, so only exactly "FUT_USDC" gives USDC-FUTURES; any other
        // case or spelling gives USDT-FUTURES.
        return if (mode == "FUT_USDC") {
            "USDC-FUTURES"
        } else {
            "USDT-FUTURES"
        }
    }

    /**
     * Waits and retries while a request for the futures balance endpoint is in flight;
     * otherwise serves the cached balance when allowed, or fetches it.
     */
    suspend fun fetchFuturesMarketBalances(
        request: KTMarketBalancesRequest,
        env: Boolean,
        fetchFromStore: Boolean = false,
    ): Resource<KTMarketBalancesItem> {
        val saveDir = ApiEndpoint.FUTURES_BALANCE
        // Each pass waits retryDelayMillis and calls itself again, with no cap on attempts; the loop
        // ends once the request in flight for the futures balance endpoint has been answered.
        if (!isSupported(saveDir)) {
            if (fetchFromStore) {
                val loaderResult = loadFromStore(saveDir)
                if (loaderResult != null) {
                    // The stored answer is re-mapped with refreshBackground true, so
                    // mapFuturesBalance does not save it again; the mapper's removeItem finds no
                    // mark here and does nothing.
                    return mapFuturesBalance(Resource.Success(loaderResult as BTGFuturesBalanceResponse), request, true)
                }
            }
            return fetchFuturesBalances(request, env)
        }
        delay(retryDelayMillis)
        return fetchFuturesMarketBalances(request, env, fetchFromStore)
    }

    /**
     * Returns cached data or null if none exists.
     */
    fun loadFromStore(saveDir: ApiEndpoint): Any? {
        try {
            // A missing entry and a failing store both give null, so callers treat them alike and
            // go on to fetch.
            return responseStore.load(saveDir)
        } catch (e: Exception) {
            return null
        }
    }

    fun getClient(): ExchangeApiService {
        // Service for the signed calls, taken from clientFactory on each use; the public calls use
        // getRequestSettings instead.
        return clientFactory.createClient()
    }

    /**
     * Fetches spot account balances.
     */
    suspend fun fetchSpotBalances(
        data: KTMarketBalancesRequest,
        env: Boolean,
    ): Resource<KTMarketBalancesItem> {
        // The SPOT_BALANCE mark is set before the request and cleared by mapSpotBalance. No
        // parameters are sent, so the query is empty and the signed text is only the timestamp,
        // GET and the assets path.
        val winnerResult = safeApiCall {
            addRequestedType(ApiEndpoint.SPOT_BALANCE)
            val base = if (env) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"
            val endpoint = "/api/v2/spot/account/assets"
            val method = "GET"
            val params = sortedMapOf<String, String>()
            val timestamp = getRequestTimestamp2()
            val query = if (params.isNotEmpty()) "?${buildQueryString(params)}" else ""
            val queryString = "$query"
            val payload = "$timestamp$method$endpoint$queryString"
            val url = "$base$endpoint$queryString"
            val sign = signQuery(payload, data.credentials)
            val service = getClient()
            service.getBalance(
                data.credentials.apiKey,
                sign,
                timestamp,
                data.credentials.passphrase,
                url,
            )
        }
        return mapSpotBalance(winnerResult, data.infoItem)
    }

    /**
     * Joins the non-null parameters into a query string in key order.
     */
    fun buildQueryString(params: SortedMap<String, *>, rfc3986: Boolean = false): String {
        // Values are appended through their toString() with no percent-encoding, so the signed
        // text matches the URL text. '&' goes before every pair except the first, and null values
        // are dropped without leaving a gap. For example, {limit=100, symbol=null} gives
        // "limit=100", and an empty map gives an empty string.
        val query = buildString {
            params.forEach { (key, value) ->
                if (value == null) return@forEach
                if (isNotEmpty()) append('&')
                append(key)
                append('=')
                append(value)
            }
        }
        return query
    }


    suspend fun fetchExchangeMarketBalances(
        request: KTMarketBalancesRequest,
        forceRefresh: Boolean,
        retry: Boolean,
    ): Resource<KTMarketBalancesItem> {
        val endpoint = ApiEndpoint.SPOT_BALANCE
        // Here retry means store fallback: when no spot balance request is in flight and retry is
        // set, a stored BTGBalanceResponse is re-mapped with refreshBackground true instead of
        // fetching.
        if (!isSupported(endpoint)) {
            if (retry) {
                val storedResponse = loadFromStore(endpoint)
                if (storedResponse != null) {
                    return mapSpotBalance(Resource.Success(storedResponse as BTGBalanceResponse), request.infoItem, true)
                }
            }
            return fetchSpotBalances(request, forceRefresh)
        }
        // While a request for the endpoint is in flight, wait and try again with the same arguments.
        delay(retryDelayMillis)
        return fetchExchangeMarketBalances(request, forceRefresh, retry)
    }

    /**
     * Pacing delay in milliseconds for a trading mode, taken from requestExecutor; the call
     * classes and order methods pass it to delay before sending.
     */
    fun getTimeOffset(tradingMode: String): Long = requestExecutor.getTimeOffset(tradingMode)

    fun getRequestTimestamp2(): String {
        // Every signed request takes its timestamp from OrdersRepository.getServerTimestamp, and
        // the same string goes into both the signed text and the request.
        return OrdersRepository.getDefaultInstance().getServerTimestamp()
    }

    suspend fun fetchOpenOrders(
        request: KTOpenOrdersRequest,
        forceRefresh: Boolean,
    ): Resource<List<KTOrderDetailItem>> {
        // The safeApiCall result goes to the futures open-orders mapper.
        return mapFuturesOpenOrders(safeApiCall { openOrdersFetch(forceRefresh, request) }, request)
    }

    fun getRequestSettings(): ExchangeApiService = requestExecutor.getApiService()

    fun signQuery(queryString: String, credentials: APICredentials): String {
        // The secret is read through credentials.getApiSecret() on each call and used as the HMAC
        // key.
        return signRequest(queryString, credentials.getApiSecret())
    }

    suspend fun fetchOrderHistory(
        request: KTOpenOrdersRequest,
        forceRefresh: Boolean,
    ): Resource<List<KTOrderDetailItem>> {
        // Maps the unfilled spot orders fetched by openOrders through mapSpotOpenOrders.
        return mapSpotOpenOrders(safeApiCall { openOrders(forceRefresh, request) }, request)
    }

    fun toKlineInterval(type: AppConstants.KlineInterval): String {
        // Unlike toBitgetGranularity, this mapping has no M30 branch, so M30 and any unlisted
        // interval both give "30min". Minute and hour values use "min" and a lowercase "h"; for
        // example, H1 gives "1h".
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
        // The when has no else branch and covers three values; if TimeInForceValue gains a value,
        // this expression stops compiling until a branch for it is added.
        return when (type) {
            AppConstants.TimeInForceValue.GTC -> "gtc"
            AppConstants.TimeInForceValue.IOC -> "ioc"
            AppConstants.TimeInForceValue.FOK -> "fok"
        }
    }

    suspend fun fetchClosedOrders(
        request: KTOpenOrdersRequest,
        forceRefresh: Boolean,
    ): Resource<List<KTOrderDetailItem>> {
        // This overload is chosen by a KTOpenOrdersRequest argument and fetches pending futures
        // plan orders; the overload taking a KTClosedOrdersRequest fetches the futures history.
        return mapFuturesStopOrders(safeApiCall { pendingPlanOrders(forceRefresh, request) }, request)
    }

    fun isSupported(item: ApiEndpoint): Boolean {
        // Any exception from contains counts as not listed, so the balance fetches then go on to
        // load or fetch instead of waiting.
        return try {
            requestedTypes.contains(item)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Futures order from the exchange -> KTOrderDetailItem
     */
    fun BTGFuturesOrderDetailResponse.OrderDetailResponseObject.toOrderDetailItem(
        infoItem: ExchangeInfoItem,
    ): KTOrderDetailItem {
        // Turns a futures order record into a KTOrderDetailItem. Trigger orders are classified
        // against the last price that MarketStatsStore holds for the item: a buy whose trigger is
        // at or above that price is a stop loss, and a buy below it is a take profit; a sell is
        // the reverse. With a last price of 100, a buy triggering at 110 is STOP_LOSS and a sell
        // triggering at 110 is TAKE_PROFIT, with the _LIMIT variants for limit orders. An unknown
        // order type is read as LIMIT.
        val response = this
        val isTriggerOrder = response.isTriggerOrder()
        val side = when {
            response.getSide() == "buy" -> KTOrderSide(AppConstants.OrderSideValue.BUY)
            else -> KTOrderSide(AppConstants.OrderSideValue.SELL)
        }
        val type = when (response.getOrderType()) {
            "limit" -> when {
                isTriggerOrder -> {
                    val triggerPrice = FormatUtils.parseDoubleSafe(response.getTriggerPrice())
                    val closePrice = MarketStatsStore.getPrice(infoItem.getSymbol(), infoItem.getTradingMode())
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
        // Live or partially filled in status or state, or a plan status of not_trigger or live,
        // means OPEN. Either spelling of canceled in status or state means CANCELED. Anything
        // else, including missing fields, counts as FILLED.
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
            orderId = response.getOrderId()
            orderSubType = null
            clientOrderId = response.getClientOrderId().orEmpty()
            val priceDecimals = infoItem.getAllowedPriceDecimals()
            // limit and price both come from the order's price, shaped to the item's allowed price
            // decimals; a missing price leaves both empty.
            val limitPrice = response.getPrice()?.let {
                FormatUtils.formatParsedPrecision(
                    it,
                    priceDecimals,
                )
            }
            limit = limitPrice.orEmpty()
            val takeProfitPrice = response.getPrice()?.let {
                FormatUtils.formatParsedPrecision(
                    it,
                    priceDecimals,
                )
            }
            price = takeProfitPrice.orEmpty()
            val stopPrice = response.getTriggerPrice()?.let {
                FormatUtils.formatParsedPrecision(
                    it,
                    priceDecimals,
                )
            }
            this.stopPrice = stopPrice.orEmpty()
            // amount is the full order size, and when the order is filled, filledAmount repeats
            // that size.
            val parsedAmount = FormatUtils.parseDoubleSafe(response.getSize())
            amount = FormatUtils.formatPlainValue(parsedAmount)
            if (isFilled) {
                val executedPrice = response.getAveragePrice()?.let {
                    FormatUtils.formatParsedPrecision(
                        it,
                        priceDecimals
                    )
                }
                this.executedPrice = executedPrice.orEmpty()
                filledAmount = FormatUtils.formatPlainValue(parsedAmount)
                // A filled order's total is the executed price times the filled amount, so 2
                // filled at an average of 50 gives 100; an unfilled order uses the effective price
                // times the amount.
                total =
                    FormatUtils.formatNumericValue(
                        FormatUtils.formatPlainValue(
                            FormatUtils.multiplyScaled(
                                executedPriceValue,
                                filledAmountValue,
                            )
                        )
                    )
            } else {
                total =
                    FormatUtils.formatPlainValue(
                        FormatUtils.multiplyScaled(
                            effectivePrice,
                            amountValue,
                        )
                    )
            }
            // Only "gtc", "ioc" and "fok" map to a time in force; any other or missing value
            // leaves it null.
            timeInForce = (
                when (response.getTimeInForce()) {
                    "gtc" -> KTTimeInForceType(AppConstants.TimeInForceValue.GTC)
                    "ioc" -> KTTimeInForceType(AppConstants.TimeInForceValue.IOC)
                    "fok" -> KTTimeInForceType(AppConstants.TimeInForceValue.FOK)
                    else -> null
                }
            )
            // Leverage is set only when the record's value is a positive number.
            if (FormatUtils.isPositiveNumber(response.getLeverage())) {
                leverage = LeverageItem(response.getLeverage())
            }
            startDate = response.getcTime()
            updateDate = response.getuTime()
            // finishDate is set only for filled orders and takes the update time.
            if (isFilled) {
                finishDate = response.getuTime()
            }
            // fill_price, mark_price and index_price map to LAST, MARK and INDEX; any other value
            // leaves stopTriggerType untouched.
            when (response.getTriggerType().orEmpty()) {
                "fill_price" -> stopTriggerType = KTTriggerType(AppConstants.TriggerTypeValue.LAST)
                "mark_price" -> stopTriggerType = KTTriggerType(AppConstants.TriggerTypeValue.MARK)
                "index_price" -> stopTriggerType = KTTriggerType(AppConstants.TriggerTypeValue.INDEX)
            }
            // stopSign pairs each trigger type and side with a comparison sign: a buy take profit
            // gets "<=" and a sell take profit ">=", and stop losses get the reverse. It reads the
            // orderType fixed by the constructor above.
            val stopSign = when (orderType.type) {
                AppConstants.OrderTypeValue.TAKE_PROFIT,
                AppConstants.OrderTypeValue.TAKE_PROFIT_LIMIT,
                -> if (isBuy) "<=" else ">="
                AppConstants.OrderTypeValue.STOP_LOSS,
                AppConstants.OrderTypeValue.STOP_LOSS_LIMIT,
                -> if (isBuy) ">=" else "<="
                else -> ""
            }
            this.stopSign = stopSign
            feeAmount = response.getFeeAmount().orEmpty()
            feeAsset = response.getFeeAsset().orEmpty()
        }
        return item
    }

    suspend fun fetchPendingOrders(
        request: KTOpenOrdersRequest,
        forceRefresh: Boolean,
    ): Resource<List<KTOrderDetailItem>> {
        // Spot plan orders through OpenPlanOrdersCall, mapped per order by mapSpotStopOrders.
        return mapSpotStopOrders(safeApiCall { OpenPlanOrdersCall(forceRefresh, request, this) }, request)
    }


    /**
     * Raw Bitget order detail -> KTOrderDetailItem
     */
    fun BTGOrderDetailResponse.OrderDetailResponseObject.toOrderDetailItem(infoItem: ExchangeInfoItem): KTOrderDetailItem {
        // Turns a spot order record into a KTOrderDetailItem with the same trigger classification
        // as the futures version, using hasTriggerPrice to recognize conditional orders. Status is
        // OPEN for "live" or "new", CANCELED only for the "cancelled" spelling, and FILLED for
        // anything else.
        val response = this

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
        val cancelled = "cancelled" == response.status
        val status = if (open) KTOrderStatus(AppConstants.OrderStatusValue.OPEN)
                        else if (cancelled) KTOrderStatus(AppConstants.OrderStatusValue.CANCELED)
                        else KTOrderStatus(AppConstants.OrderStatusValue.FILLED)

        val item = KTOrderDetailItem(infoItem, orderType, side, status).apply {

            orderSubType = null
            orderId = response.orderId
            clientOrderId = response.clientOid ?: ""

            //elementi aggiuntivi per bitget
            val mode = infoItem.allowedPriceDecimals

            // The trigger, take-profit and stop-loss prices are each shaped to the allowed
            // decimals, or left empty when absent.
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
                price = response.priceAvg?.let { FormatUtils.formatParsedPrecision(it, mode) } ?: ""
            }

            // amount starts as the numeric form of size; for a filled market buy it is replaced
            // below.
            amount = response.size?.let { FormatUtils.formatNumericValue(it) } ?: ""

            if (isFilled) {
                executedPrice = response.priceAvg?.let { FormatUtils.formatParsedPrecision(it, mode) } ?: ""

                // For example, a filled market buy with quoteVolume 100 and priceAvg 25 gives
                // filledAmount 4, which then also replaces amount.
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

                // A filled order's total is executedPriceValue times filledAmountValue. An
                // unfilled order uses effectivePrice times amountValue and reports filledAmount
                // "0".
                total = FormatUtils.formatNumericValue(FormatUtils.formatPlainValue(executedPriceValue * filledAmountValue))
                finishDate = response.uTime
            } else {
                total = FormatUtils.formatNumericValue(FormatUtils.formatPlainValue(effectivePrice * amountValue))
                filledAmount = "0"
            }

            // Every spot order is reported as GTC, whatever the record holds.
            timeInForce = KTTimeInForceType(AppConstants.TimeInForceValue.GTC)

            startDate = response.cTime
            updateDate = response.uTime

            // Same sign rule as the futures conversion: stop losses get ">=" for buys and "<=" for
            // sells, and take profits get the reverse.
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
                // feeDetail is parsed as a JSON object. A newFees entry sets the asset to a fixed
                // name and the amount to its "d" field, and it counts as found only if that amount
                // is positive. Otherwise each other key is read as a fee asset with a totalFee
                // field, and when there are several, the last key iterated wins. Any parse error
                // ends the parsing and keeps the fee fields already set.
                try {
                    val feeDetailObject = JSONObject(response.feeDetail)
                    var found = false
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
     * Each call goes through safeApiCall, and its Resource goes to the mapper.
     */
    suspend fun fetchOrderBook(request: KTOrderBookRequest, forceRefresh: Boolean): Resource<KTOrderBookItem> {
        return mapOrderBook(
            safeApiCall { OrderBookCall(forceRefresh, request, this) },
            request
        )
    }

    /**
     * Marks an endpoint as no longer in flight. Errors while removing are swallowed, and removing an
     * item not in the list does nothing.
     */
    fun removeItem(item: ApiEndpoint) {
        try {
            val requests: MutableList<ApiEndpoint> = this.requestedTypes
            if (requests.contains(item)) {
                requests.remove(item)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Same order-book mapping as fetchOrderBook, with the request made by OrderBookFetchLambda.
     */
    suspend fun fetchOrderBookRaw(request: KTOrderBookRequest, forceRefresh: Boolean): Resource<KTOrderBookItem> {
        return mapOrderBook(
            safeApiCall { OrderBookFetchLambda(forceRefresh, request, this) },
            request,
        )
    }

    /**
     * Futures cancel; only the success flag of the answer is checked.
     */
    suspend fun cancelOrder(request: KTCancelOrderRequest, forceRefresh: Boolean): Resource<KTEmptyResponse> {
        return mapEmptyResponse(
            safeApiCall { FuturesCancelOrderCall(forceRefresh, request, this)() }
        )
    }

    /**
     * Futures order detail, converted with the info item of the request's order.
     */
    suspend fun fetchOrderDetail(request: KTOrderDetailRequest, forceRefresh: Boolean): Resource<KTOrderDetailItem> {
        return mapFuturesOrderDetail(
            safeApiCall { FuturesOrderDetailFetcher(forceRefresh, request, this)() },
            request,
        )
    }

    /**
     * Spot cancel; the answer is read as an order-detail response, and only its flag is used.
     */
    suspend fun cancelOrderRaw(request: KTCancelOrderRequest, forceRefresh: Boolean): Resource<KTEmptyResponse> {
        return mapOrderDetailAck(
            safeApiCall { SpotCancelOrderCall(forceRefresh, request, this)() }
        )
    }

    /**
     * Checks a key by reading the account info and mapping the permissions it lists.
     */
    suspend fun checkApiCredentials(request: KTCheckAPICredentialsRequest, forceRefresh: Boolean): Resource<KTAPIPermissionsItem> {
        return checkApiKeyInfo(
            safeApiCall { AccountInfoCall(forceRefresh, this, request)() }
        )
    }

    /**
     * Spot order detail: the first order in the answer is converted, and an empty answer fails.
     */
    suspend fun fetchOrderDetailRaw(request: KTOrderDetailRequest, forceRefresh: Boolean): Resource<KTOrderDetailItem> {
        return mapSpotOrderDetail(
            safeApiCall { SpotOrderInfoFetcher(forceRefresh, request, this)() },
            request
        )
    }

}
