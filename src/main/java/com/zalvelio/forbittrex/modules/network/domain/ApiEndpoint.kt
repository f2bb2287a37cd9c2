package com.zalvelio.forbittrex.modules.network.domain

/**
 * The endpoints whose last answer is kept in the ResponseStore, and that are marked while a
 * request for them is in flight.
 */
enum class ApiEndpoint {
    SPOT_BALANCE,
    FUTURES_BALANCE,
    FUTURES_ACCOUNT_POSITION,
    FUTURES_MARGIN_POSITION,
    SPOT_ALL_MARKETS_TICKERS,
    FUTURES_ALL_MARKETS_TICKERS_USDT,
    FUTURES_ALL_MARKETS_TICKERS_USDC,
}
