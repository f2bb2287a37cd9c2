package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTCheckAPICredentialsRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTClosedOrdersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarkInfoRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderTradesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTicker24hRequest
import kotlinx.coroutines.delay

/**
 * Each nested call class picks a sandbox or live base from useSandbox, builds the URL, and returns
 * the raw result of one client call.
 */
open class ApiResponseMapper {

    /**
     * Public ticker lookup: no credentials or signature, only a wait before the request.
     */
    private class SpotTickerCall(
        private val useSandbox:  Boolean,
        private val request:     KTTicker24hRequest,
        private val mapper:      ApiResponseMapper,
    ) {
        suspend operator fun invoke(): Any? {
            val spotTickerEndpoint =  if (useSandbox) "https://openapi-sandbox.kucoin.com/api/v1/" else "https://api.bitget.com/api/v2/"
            val symbol = request.infoItem.symbol
            val url = "${spotTickerEndpoint}spot/market/tickers?symbol=$symbol"
            // Waits the offset returned for this trading mode before sending the request.
            delay(mapper.getTimeOffset(request.infoItem.tradingMode))
            return this.mapper.requestSettings.getMarketSummary(url)
        }
    }

    private class SpotOrderHistoryCall(
        private val useSandbox: Boolean,
        private val request:    KTClosedOrdersRequest,
        private val mapper:     ApiResponseMapper,
    ) {
        suspend operator fun invoke(): Any? {
            val baseUrl = if (useSandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"
            // A sorted map hands the keys to buildQuery in alphabetical order every time, so the
            // signed text and the URL are built from one fixed order.
            val queryParams = sortedMapOf<String, String>()
            // When allSymbols is set the symbol is left out, so the request covers every symbol.
            if (!request.allSymbols) {
                queryParams["symbol"] = request.infoItem.symbol
            }
            queryParams["limit"] = "100"
            // The timestamp is read once, because the signed text and the header must carry the
            // same value.
            val timestamp = mapper.requestTimestamp2
            val queryString = mapper.buildQuery(queryParams = queryParams)
            // The signed text is the timestamp, the method, the path and the same query as the
            // URL, with "?" only when there are parameters. It must match the requested path and
            // query exactly or the signature will not verify.
            val signData = "${timestamp}GET/api/v2/spot/trade/history-orders${if (queryParams.isNotEmpty()) "?" else ""}${queryString}"
            val url = "${baseUrl}/api/v2/spot/trade/history-orders${if (queryParams.isNotEmpty()) "?" else ""}${queryString}"
            val signature = mapper.signQuery(data = signData, credentials = request.credentials)
            // A service supplied on the request takes precedence over the mapper's own client.
            val api = (request.apiService ?: this.mapper.client)

            return api.getPendingOrders(
                apiKey      = request.credentials.apiKey,
                signature   = signature,
                timestamp   = timestamp,
                passphrase  = request.credentials.passphrase,
                url         = url)
        }
    }

    private class FuturesOrderHistoryCall(
        private val useSandbox: Boolean,
        private val request: KTClosedOrdersRequest,
        private val mapper: ApiResponseMapper
    ) {
        suspend operator fun invoke(): Any? {
            val baseUrl = if (useSandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"
            val queryParams = sortedMapOf<String, String>()

            if (!request.allSymbols) {
                queryParams["symbol"] = request.infoItem.symbol
            }
            
            // productType is always set, so queryParams is never empty here and the URL always
            // carries "?".
            queryParams["productType"] = mapper.productTypeOf(request.infoItem)
            queryParams["limit"] = "100"
            
            val timestamp = mapper.requestTimestamp2
            val queryString = mapper.buildQuery(queryParams = queryParams)
            val signData = "${timestamp}GET/api/v2/mix/order/orders-history${if (queryParams.isNotEmpty()) "?" else ""}${queryString}"
            val url = "${baseUrl}/api/v2/mix/order/orders-history${if (queryParams.isNotEmpty()) "?" else ""}${queryString}"
            
            val signature = mapper.signQuery(data = signData, credentials = request.credentials)
            val api = (request.apiService ?: this.mapper.client)
            
            return api.getFuturesOrdersList(
                apiKey      = request.credentials.apiKey,
                signature   = signature,
                timestamp   = timestamp,
                passphrase  = request.credentials.passphrase,
                url         = url)
        }
    }

    private class SpotUserTradesCall(
        private val useSandbox: Boolean,
        private val request:    KTOrderTradesRequest,
        private val mapper:     ApiResponseMapper,
    ) {
        suspend operator fun invoke(): Any? {
            val spotTradesEndpoint = if (useSandbox) "https://openapi-sandbox.kucoin.com/api/v1/" else "https://api.bitget.com/api/v2/"
            val queryParams = sortedMapOf<String, String>()

            queryParams["symbol"] = request.infoItem.symbol
            request.order?.let {
                queryParams["orderId"] = it.orderId
            }

            val queryString = mapper.buildQuery(queryParams = queryParams)
            // Here the signature covers only the query string, with no timestamp or path, and is
            // appended after the part it signs.
            val signature = mapper.signQuery(data = queryString, credentials = request.credentials)
            val url = "${spotTradesEndpoint}myTrades?${queryString}&signature=${signature}"
            delay(mapper.getTimeOffset(request.infoItem.tradingMode))
            val api = (request.apiService ?: mapper.client)

            return api.getTradeHistory(apiKey = request.credentials.apiKey, url = url)
        }
    }

    private class FuturesUserTradesCall(
        private val useSandbox: Boolean,
        private val request:    KTOrderTradesRequest,
        private val mapper:     ApiResponseMapper,
    ) {
        suspend operator fun invoke(): Any? {
            val futuresTradesEndpoint = if (useSandbox) "https://api-sandbox-futures.kucoin.com/v1/" else "https://api.bitget.com/api/v2/"
            val queryParams = sortedMapOf<String, String>()

            queryParams["symbol"] = request.infoItem.symbol
            request.order

            val queryString = mapper.buildQuery(queryParams = queryParams)
            val signature = mapper.signQuery(data = queryString, credentials = request.credentials)
            val url = "${futuresTradesEndpoint}userTrades?${queryString}&signature=${signature}"
            delay(mapper.getTimeOffset(request.infoItem.tradingMode))
            val api = (request.apiService ?: mapper.client)

            return api.getUserTrades(apiKey = request.credentials.apiKey, url = url)
        }
    }

    private class AccountInfoCall(
        private val useSandbox: Boolean,
        private val mapper:     ApiResponseMapper,
        private val request:    KTCheckAPICredentialsRequest,
    ) {
        suspend operator fun invoke(): Any? {
            val baseUrl = if (useSandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"
            val queryParams = sortedMapOf<String, String>()
            val timestamp = mapper.requestTimestamp2
            val queryString = mapper.buildQuery(queryParams = queryParams)
            // No query parameters are added, so the signed text and the URL both end with the same
            // queryString after the path.
            val signData = "${timestamp}GET/api/v2/spot/account/info${queryString}"
            val url = "${baseUrl}/api/v2/spot/account/info${queryString}"
            val signature = mapper.signQuery(data = signData, credentials = request.credentials)
            val api = (request.apiService ?: mapper.client)

            return api.getApiKeyInfo(
                apiKey      = request.credentials.apiKey,
                signature   = signature,
                timestamp   = timestamp,
                passphrase  = request.credentials.passphrase,
                url         = url)
        }
    }

    private class FuturesTickerCall(
        private val useSandbox: Boolean,
        private val request:    KTTicker24hRequest,
        private val mapper:     ApiResponseMapper,
    ) {
        suspend operator fun invoke(): Any? {
            val futuresTickerEndpoint =  if (useSandbox) "https://api-sandbox-futures.kucoin.com/v1/" else "https://api.bitget.com/api/v2/"
            val symbol = request.infoItem.symbol
            val productType = mapper.productTypeOf(request.infoItem)
            // The futures ticker needs productType from the instrument info as well as the symbol.
            val url = "${futuresTickerEndpoint}mix/market/ticker?symbol=$symbol&productType=$productType"
            delay(mapper.getTimeOffset(request.infoItem.tradingMode))
            return this.mapper.requestSettings.getMarketFuturesSummary(url)
        }
    }

    private class FuturesSymbolPriceCall(
        private val useSandbox: Boolean,
        private val request:    KTMarkInfoRequest,
        private val mapper:     ApiResponseMapper,
    ) {
        suspend operator fun invoke(): Any? {
            val futuresSymbolPriceEndpoint =  if (useSandbox) "https://api-sandbox-futures.kucoin.com/v1/" else "https://api.bitget.com/api/v2/"
            val symbol = request.infoItem.symbol
            val productType = mapper.productTypeOf(request.infoItem)
            // Same pattern as the futures ticker, but the result goes through getSymbolInfo.
            val url = "${futuresSymbolPriceEndpoint}mix/market/symbol-price?productType=$productType&symbol=$symbol"
            delay(mapper.getTimeOffset(request.infoItem.tradingMode))
            return this.mapper.requestSettings.getSymbolInfo(url)
        }
    }
}
