package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGFuturesBalanceResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTKlinesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTLastTradesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarkInfoRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarketBalancesRequest
import java.util.SortedMap
import app.util.AppConstants.KlineInterval
import kotlinx.coroutines.delay

class ApiResponseMapper(
    private val retryDelay: Long,
    private val apiConfig: ApiService,
    private val clientFactory: ExchangeClientFactory,
) : SafeApiCall {
    private val requestedTypes = ArrayList<ApiEndpoint>()

    /**
     * Fetches klines and maps the response.
     */
    suspend fun fetchKlines2(
        data: KTKlinesRequest,
        env: Boolean,
    ): Resource<*> {
        val winnerResult = safeApiCall {
            apiCallContext = data
            setIsSandbox(env)
            apiCalled(CandlesFetcher(this, data, this))
        }
        return mapKlinesAlt(winnerResult, data)
    }

    /**
     * Fetches the last trades and maps the response.
     */
    suspend fun fetchLastTrades(
        data: KTLastTradesRequest,
        env: Boolean,
    ): Resource<*> {
        val winnerResult = safeApiCall {
            apiCallContext = data
            setIsSandbox(env)
            apiCalled(FuturesFillsFetcher(this, data, this))
        }
        // Both trade fetchers hand their results to the same mapper.
        return mapLastTrades(winnerResult, data)
    }

    /**
     * Fetches the last trades through another call and maps the response.
     */
    suspend fun fetchRecentTrades(
        data: KTLastTradesRequest,
        env: Boolean,
    ): Resource<*> {
        val winnerResult = safeApiCall {
            apiCallContext = data
            setIsSandbox(env)
            apiCalled(SpotFillsFetcher(this, data, this))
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
        // Store failures are swallowed, so saving never interrupts the caller.
        try {
            apiConfig.save(result, type)
        } catch (e: Exception) {
        }
    }

    /**
     * Fetches mark info and maps the response.
     */
    suspend fun fetchMarkInfo(data: KTMarkInfoRequest, env: Boolean): Resource<*> {
        val winnerResult = safeApiCall {
            apiCallContext = data
            setIsSandbox(env)
            apiCalled(FuturesSymbolPriceCall(this, data, this))
        }
        return mapMarkInfo(winnerResult)
    }

    /**
     * Marks an endpoint type as requested.
     */
    fun addRequestedType(type: ApiEndpoint) {
        try {
            // The list keeps each endpoint type at most once.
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
        try {
            apiConfig.clear()
        } catch (e: Exception) {
        }
    }

    /**
     * Maps kline intervals into Bitget granularity values.
     */
    fun toBitgetGranularity(interval: KlineInterval): String {
        return when (interval) {
            KlineInterval.M1 -> "1m"
            KlineInterval.M3 -> "3m"
            KlineInterval.M5 -> "5m"
            KlineInterval.M15 -> "15m"
            KlineInterval.M30 -> "30m"
            KlineInterval.H1 -> "1H"
            KlineInterval.H4 -> "4H"
            // Day and week intervals use the "utc" variants; intervals not listed fall through to
            // the else branch.
            KlineInterval.D1 -> "1Dutc"
            KlineInterval.W1 -> "1Wutc"
            else -> "30min"
        }
    }

    /**
     * Resolves the Bitget product type from the item's trading mode.
     */
    fun productTypeOf(item: ExchangeInfoItem): String {
        // Any mode other than "FUT_USDC", including an empty one, maps to USDT futures.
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
    ): Resource<*> {
        val winnerResult = safeApiCall {
            // The endpoint is recorded before the request is sent, so it counts as requested even
            // if the call fails.
            addRequestedType(ApiEndpoint.FUTURES_BALANCE)
            val base = if (env) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"
            val endpoint = "/api/v2/mix/account/accounts"
            val method = "GET"
            // A sorted map keeps keys in ascending order, so the signed and sent query strings are
            // built identically on every call.
            val params = sortedMapOf<String, String>()
            params["productType"] = productTypeOf(data.infoItem)
            val timestamp = getRequestTimestamp2()
            val query = if (params.isNotEmpty()) "?${buildQueryString(params)}" else ""
            val queryString = "$query"
            // The signed text is timestamp, method, path and query with its '?', e.g.
            // "<ts>GET/api/v2/mix/account/accounts?productType=USDT-FUTURES"; the url below must
            // use the same query string or the signature will not match the request.
            val payload = "$timestamp$method$endpoint$queryString"
            val url = "$base$endpoint$queryString"
            val sign = signQuery(payload, data.credentials)
            // A service supplied on the request takes precedence; otherwise a new client is
            // created by the factory on every call.
            val service = data.apiService ?: getClient()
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
        return if (mode == "FUT_USDC") {
            "USDC-FUTURES"
        } else {
            "USDT-FUTURES"
        }
    }

    /**
     * Waits and retries while isSupported reports the futures balance endpoint;
     * otherwise serves the cached balance when allowed, or fetches it.
     */
    suspend fun fetchBalancesWithRetry(
        request: KTMarketBalancesRequest,
        env: Boolean,
        fetchFromStore: Boolean = false,
    ): Resource<*> {
        val saveDir = ApiEndpoint.FUTURES_BALANCE
        // Each pass waits retryDelay and calls itself again, with no cap on attempts; the loop
        // ends only once isSupported reports false for the futures balance endpoint.
        if (!isSupported(saveDir)) {
            if (fetchFromStore) {
                // A null from the store, including one from a failed load, falls through to a
                // fresh fetch.
                val loaderResult = loadFromStore(saveDir)
                if (loaderResult != null) {
                    // The cached value is cast outside safeApiCall, so an entry of another type
                    // under this key throws here instead of falling back to the network.
                    return mapFuturesBalance(Resource.Success(loaderResult as BTGFuturesBalanceResponse), request, true)
                }
            }
            return fetchFuturesBalances(request, env)
        }
        delay(retryDelay)
        return fetchBalancesWithRetry(request, env, fetchFromStore)
    }

    /**
     * Returns cached data or null if none exists.
     */
    fun loadFromStore(saveDir: ApiEndpoint): Any? {
        try {
            return apiConfig.load(saveDir)
        } catch (e: Exception) {
            return null
        }
    }

    fun getClient(): ExchangeApiService {
        return clientFactory.createClient()
    }

    /**
     * Fetches spot account balances.
     */
    suspend fun fetchSpotBalances(
        data: KTMarketBalancesRequest,
        env: Boolean,
    ): Resource<*> {
        val winnerResult = safeApiCall {
            addRequestedType(ApiEndpoint.SPOT_BALANCE)
            val base = if (env) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"
            val endpoint = "/api/v2/spot/account/assets"
            val method = "GET"
            val params = sortedMapOf<String, String>()
            val timestamp = getRequestTimestamp2()
            val query = if (params.isNotEmpty()) "?${buildQueryString(params)}" else ""
            val queryString = "$query"
            // No parameters are set here, so the query is empty and the payload is just timestamp,
            // "GET" and the path.
            val payload = "$timestamp$method$endpoint$queryString"
            val url = "$base$endpoint$queryString"
            val sign = signQuery(payload, data.credentials)
            val service = data.apiService ?: getClient()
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
    fun buildQueryString(params: SortedMap<String, String>, rfc3986: Boolean = false): String {
        val query = buildString {
            params.forEach { (key, value) ->
                if (value == null) return@forEach
                // '&' goes only between pairs, e.g. {b=2, a=1} gives "a=1&b=2"; values are
                // appended without URL encoding.
                if (isNotEmpty()) append('&')
                append(key)
                append('=')
                append(value)
            }
        }
        return query
    }
}
