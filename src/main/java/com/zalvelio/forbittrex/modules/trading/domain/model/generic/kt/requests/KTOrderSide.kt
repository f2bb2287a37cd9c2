/*
 * Wraps an order side value; isBuy is true only for BUY.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import app.util.AppConstants

class KTOrderSide(val type: AppConstants.OrderSideValue) {
    val isBuy: Boolean
        get() = type == AppConstants.OrderSideValue.BUY
}
