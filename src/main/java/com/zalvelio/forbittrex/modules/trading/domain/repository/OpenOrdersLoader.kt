/*
 * Fetches open and closed orders concurrently through the repository's network service, appends
 * each successful list to the caller's result list, then passes that list to the repository's
 * newest-first sort.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOpenOrdersRequest
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class OpenOrdersLoader(
	private val repository: TradingRepository,
	private val request: KTOpenOrdersRequest,
	private val result: ArrayList<KTOrderDetailItem>
) {
	
	/**
	 * Stays null while every fetch succeeds; if both fail, the closed-orders failure wins because
	 * responses are awaited in list order.
	 */
	var failure: Resource.Failure? = null
		private set
	
	/**
	 * Never clears result or failure, so calling twice appends the orders again.
	 */
	suspend fun load() {
		coroutineScope {
			// Both requests run concurrently; successful data is merged and the last failure is kept.
			val loaders = listOf(
				async { repository.networkService.fetchOpenOrders(request, repository.isTestMode) },
				async { repository.networkService.fetchClosedOrders(request, repository.isTestMode) }
			)
			
			loaders.forEach { deferred ->
				when (val response = deferred.await()) {
					is Resource.Success -> result.addAll(response.value as ArrayList<KTOrderDetailItem>)
					is Resource.Failure -> failure = response
					else -> Unit
				}
			}
			
			TradingRepository.sortOrdersNewestFirst(result)
		}
	}
}
