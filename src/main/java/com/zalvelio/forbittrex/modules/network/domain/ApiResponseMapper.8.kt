package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGFuturesSingleAccountResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGFuturesSinglePositionResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTGetPositionInfoRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTKlinesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdateLeverageRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdateMarginModeRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdatePositionModeRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTWalletRequest
import kotlinx.coroutines.delay

/**
 * Each public call wraps one ApiService request in executeSafely and hands the result to the
 * matching mapper. retryDelayMs is the pause between support checks on an endpoint.
 */
class ApiResponseMapper (
    private val retryDelayMs: Long,
    private val apiService: ApiService,
    private val responseStore: ResponseStore,
) : SafeApiCall
{
    suspend fun fetchPositionInfo(
        request: KTGetPositionInfoRequest,
        isPullToRefresh: Boolean
    ): Resource<*> {
        val resource = executeSafely {
            apiService.getFuturesAccountPosition(request, isPullToRefresh)
        }
        return mapFuturesAccountPosition(resource, request)
    }

    suspend fun fetchFuturesAccountPosition(
        request: KTGetPositionInfoRequest,
        isPullToRefresh: Boolean,
        allowFallback: Boolean
    ): Resource<*> {
        val endpoint = ApiEndpoint.FUTURES_ACCOUNT_POSITION
        if (!isSupported(endpoint)) {
            // Without allowFallback the store is never read and the live endpoint is always
            // called.
            if (allowFallback) {
                // A null from the store falls through to the live fetch below.
                loadFromStore(endpoint)?.let {
                    // The cast assumes the store holds a BTGFuturesSingleAccountResponse for this
                    // endpoint; anything else throws ClassCastException. The extra true argument
                    // sets the stored path apart from the live one.
                    return mapFuturesAccountPosition(Resource.Success(it as BTGFuturesSingleAccountResponse), request, true)
                }
            }
            return fetchPositionInfo(request, isPullToRefresh)
        }

        // Wait the configured delay, then try again.
        delay(retryDelayMs)
        return fetchFuturesAccountPosition(request, isPullToRefresh, allowFallback)
    }

    suspend fun updateLeverage(
        request: KTUpdateLeverageRequest,
        isPullToRefresh: Boolean
    ): Resource<*> {
        val resource = executeSafely {
            apiService.setLeverage(request, isPullToRefresh)
        }
        return mapUpdateLeverage(resource, request)
    }

    suspend fun updateMarginMode(
        request: KTUpdateMarginModeRequest,
        isPullToRefresh: Boolean
    ): Resource<*> {
        val resource = executeSafely {
            apiService.setMarginMode(request, isPullToRefresh)
        }
        return mapUpdateMarginMode(resource, request)
    }

    suspend fun fetchSinglePosition(
        request: KTGetPositionInfoRequest,
        isPullToRefresh: Boolean
    ): Resource<*> {
        val resource = executeSafely {
            apiService.getFuturesMarginPosition(request, isPullToRefresh)
        }
        return mapFuturesMarginPosition(resource, request)
    }

    suspend fun fetchFuturesMarginPosition(
        request: KTGetPositionInfoRequest,
        isPullToRefresh: Boolean,
        allowFallback: Boolean
    ): Resource<*> {
        val endpoint = ApiEndpoint.FUTURES_MARGIN_POSITION
        if (!isSupported(endpoint)) {
            if (allowFallback) {
                loadFromStore(endpoint)?.let {
                    // The cast assumes the store holds a BTGFuturesSinglePositionResponse for this
                    // endpoint; anything else throws ClassCastException.
                    return mapFuturesMarginPosition(Resource.Success(it as BTGFuturesSinglePositionResponse), request, true)
                }
            }
            return fetchSinglePosition(request, isPullToRefresh)
        }

        // Wait the configured delay, then try again.
        delay(retryDelayMs)
        return fetchFuturesMarginPosition(request, isPullToRefresh, allowFallback)
    }

    suspend fun updatePositionMode(
        request: KTUpdatePositionModeRequest,
        isPullToRefresh: Boolean
    ): Resource<*> {
        val resource = executeSafely {
            // This service method takes isPullToRefresh first, unlike setLeverage and
            // setMarginMode.
            apiService.setPositionMode(isPullToRefresh, request)
        }
        return mapUpdatePositionMode(resource, request)
    }

    suspend fun fetchWallet(
        request: KTWalletRequest,
        isPullToRefresh: Boolean
    ): Resource<*> {
        val resource = executeSafely {
            // isPullToRefresh comes before the request here, as in getAccountAssets.
            apiService.getWalletInfo(isPullToRefresh, request)
        }
        // The wallet mapper gets only the resource, not the request.
        return mapWalletItem(resource)
    }

    suspend fun fetchKlines(request: KTKlinesRequest, isPullToRefresh: Boolean): Resource<*> {
        val resource = executeSafely {
            apiService.getKlines(request, isPullToRefresh)
        }
        return mapKlines(resource, request)
    }

    suspend fun fetchWalletRequest(
        request: KTWalletRequest,
        isPullToRefresh: Boolean
    ): Resource<*> {
        val resource = executeSafely {
            apiService.getAccountAssets(isPullToRefresh, request)
        }
        // This uses the alternate wallet mapper, which also gets no request.
        return mapWalletItemAlt(resource)
    }

}
