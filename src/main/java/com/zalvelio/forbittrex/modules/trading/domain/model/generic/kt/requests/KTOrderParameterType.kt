package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import app.util.AppConstants

/**
 * An extra flag of an order, such as post-only or reduce-only.
 */
class KTOrderParameterType(val type: AppConstants.OrderParameterValue)
