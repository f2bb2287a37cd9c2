/*
 * Fetches order history and pending orders concurrently through the repository's network service
 * and appends each successful list to the caller-supplied result list; callers read failure only
 * after load returns.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOpenOrdersRequest
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class OrderHistoryLoader(
	private val repository: TradingRepository,
	private val request: KTOpenOrdersRequest,
	private val result: ArrayList<KTOrderDetailItem>
) {
	
	/**
	 * Stays null while both fetches succeed; if both fail, the pending-orders failure replaces the
	 * history one.
	 */
	var failure: Resource.Failure? = null
		private set
	
	suspend fun load() {
		coroutineScope {
			// Both requests run concurrently; successful data is merged and the last failure is kept.
			val loaders = listOf(
				async { repository.networkService.fetchOrderHistory(request, repository.isTestMode) },
				async { repository.networkService.fetchPendingOrders(request, repository.isTestMode) }
			)
			
			// Awaiting in list order appends history entries ahead of pending ones.
			loaders.forEach { deferred ->
				when (val response = deferred.await()) {
					is Resource.Success -> result.addAll(response.value as ArrayList<KTOrderDetailItem>)
					is Resource.Failure -> failure = response
					else -> Unit
				}
			}
			
			TradingRepository.sortOrdersNewestFirstCopy(result)
		}
	}
}
