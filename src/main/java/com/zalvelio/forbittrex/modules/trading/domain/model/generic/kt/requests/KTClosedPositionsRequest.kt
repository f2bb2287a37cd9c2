package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

/** Asks for the closed positions of one trading mode, at most limit of them. */
class KTClosedPositionsRequest(val tradingMode: String) : KTGenericRequest() {
    var limit: Int = 100
}
