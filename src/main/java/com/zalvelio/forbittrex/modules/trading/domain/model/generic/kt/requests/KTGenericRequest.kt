package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials

/**
 * Base of every request sent to the exchange: the API keys that sign it. A fresh request carries
 * empty keys until the repository attaches the stored ones.
 */
open class KTGenericRequest {
    var credentials: APICredentials = APICredentials()

    fun hasCredentials(): Boolean {
        return credentials.isValid
    }
}
