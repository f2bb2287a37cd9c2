package com.zalvelio.forbittrex.modules.network.domain

import app.proxy.BitgetProxyAdapter

/**
 * Gives the service of the signed calls: the exchange's Retrofit client, which goes through the
 * proxy in use and follows the server address set in the settings.
 */
class ExchangeClientFactory {
    fun createClient(): ExchangeApiService {
        return BitgetProxyAdapter.getInstance().getRetrofit().create(ExchangeApiService::class.java)
    }
}
