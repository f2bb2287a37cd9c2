package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import app.util.AppConstants

/**
 * A sub type of an order type (the kinds of trailing stop), with the name shown for it, e.g.
 * TS_TYPE_STOP_LOSS_LIMIT is "Stop loss limit".
 */
class KTOrderSubType(val type: AppConstants.TriggerTypeValue) {
    val name: String
        get() = type.name.removePrefix("TS_TYPE_").lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
}
