package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import app.util.AppConstants

/**
 * The price that fires a stop order: last, mark or index price.
 */
class KTTriggerType(val type: AppConstants.TriggerTypeValue)
