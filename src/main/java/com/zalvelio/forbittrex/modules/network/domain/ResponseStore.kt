package com.zalvelio.forbittrex.modules.network.domain

/**
 * The last answer of each stored endpoint, kept in memory until it is replaced or cleared.
 */
class ResponseStore {
    private val responses = HashMap<ApiEndpoint, Any>()

    /**
     * Saving null drops the stored answer.
     */
    @Synchronized
    fun save(response: Any?, endpoint: ApiEndpoint) {
        if (response == null) {
            responses.remove(endpoint)
        } else {
            responses[endpoint] = response
        }
    }

    @Synchronized
    fun load(endpoint: ApiEndpoint): Any? = responses[endpoint]

    @Synchronized
    fun clear() {
        responses.clear()
    }
}
