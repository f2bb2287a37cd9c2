package com.zalvelio.forbittrex.modules.network.domain

import app.proxy.HttpClientFactory

/**
 * Paces the public (unsigned) calls and gives the service they go through: the app's shared
 * Retrofit client, so a server address set in the settings receives them.
 *
 * getTimeOffset hands out one slot per call for each trading mode, minIntervalMillis apart, and
 * returns how long the caller must wait for its slot (0 when the mode has been idle long enough).
 */
class ApiRequestRunner(private val minIntervalMillis: Long = 50L) {
    private val nextSlotMillis = HashMap<String, Long>()

    @Synchronized
    fun getTimeOffset(tradingMode: String): Long {
        val now = System.currentTimeMillis()
        val slot = maxOf(now, nextSlotMillis[tradingMode] ?: now)
        nextSlotMillis[tradingMode] = slot + minIntervalMillis
        return slot - now
    }

    fun getApiService(): ExchangeApiService {
        return HttpClientFactory.getInstance().getRetrofit().create(ExchangeApiService::class.java)
    }
}
