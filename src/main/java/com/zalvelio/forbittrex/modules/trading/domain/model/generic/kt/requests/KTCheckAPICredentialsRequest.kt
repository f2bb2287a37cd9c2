package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

/** Asks the exchange what the attached API keys may do. */
class KTCheckAPICredentialsRequest : KTGenericRequest()
