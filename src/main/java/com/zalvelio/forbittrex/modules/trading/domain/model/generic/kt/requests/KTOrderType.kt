package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import app.util.AppConstants

/**
 * An order type, with the name shown for it, e.g. STOP_LOSS_LIMIT is "Stop loss limit".
 */
class KTOrderType(val type: AppConstants.OrderTypeValue) {
    val name: String
        get() = type.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
}
