package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

/** Asks for the tickers of every market of one trading mode (EXCHANGE, FUTURES, FUT_USDC). */
class KTAllTickersRequest(val tradingMode: String) : KTGenericRequest()
