/*
 * Builds a display label for one order status and keeps it in label, looked up once from string
 * resources when the object is created; labelFor can also map any other status value.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import app.util.AppConstants
import app.util.StringResources
import com.zalvelio.forbittrex.R

class KTOrderStatus(val type: AppConstants.OrderStatusValue) {
    /**
     * Assigned only by the init block from type, so callers outside the class can read it but not
     * change it.
     */
    var label: String
        private set

    /**
     * The when has no else branch, so every status value needs its own label branch here.
     */
    fun labelFor(item: AppConstants.OrderStatusValue): String = when (item) {
        AppConstants.OrderStatusValue.OPEN -> StringResources.getString(R.string.open_singular)
        AppConstants.OrderStatusValue.PARTIALLY_FILLED -> StringResources.getString(R.string.partially_filled)
        AppConstants.OrderStatusValue.FILLED -> StringResources.getString(R.string.filled)
        AppConstants.OrderStatusValue.EXPIRED -> StringResources.getString(R.string.expired)
        AppConstants.OrderStatusValue.CANCELED -> StringResources.getString(R.string.canceled)
        AppConstants.OrderStatusValue.REJECTED -> StringResources.getString(R.string.rejected)
    }

    init {
        label = labelFor(type)
    }
}
