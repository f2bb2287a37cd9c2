package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import app.util.AppConstants

/**
 * How long an order stays in the book; its label is the usual short name (GTC, IOC, FOK).
 */
class KTTimeInForceType(val type: AppConstants.TimeInForceValue) {
    val label: String
        get() = type.name
}
