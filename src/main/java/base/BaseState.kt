package base

/** Base of the per-item state holders (e.g. ProductTradingState). */
open class BaseState
