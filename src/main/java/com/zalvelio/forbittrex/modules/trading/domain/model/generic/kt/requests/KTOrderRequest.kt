package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import app.util.AppConstants
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

/**
 * A new order to place. Prices and sizes are text as the user entered them; size is in quote
 * currency when sizeIsQuote is set (quoteSize), else in base currency. The futures flags tell
 * whether the account uses cross margin and hedge mode, whether the order closes a position,
 * and which side the position is.
 */
class KTOrderRequest(
    val infoItem: ExchangeInfoItem,
    var orderSide: KTOrderSide,
    var orderType: KTOrderType,
) : KTGenericRequest() {
    var timeInForce: KTTimeInForceType? = null
    val parameters = ArrayList<KTOrderParameterType>()
    var clientOid: String = ""
    var price: String = ""
    var size: String = ""
    var quoteSize: String = ""
    var sizeIsQuote = false
    var triggerPrice: String = ""
    var triggerType: KTTriggerType? = null
    var isCrossMargin = false
    var isHedgeMode = false
    var isClosing = false
    var isLong = true

    /**
     * Stop, take-profit and trailing-stop orders wait for a trigger price before they enter the
     * book.
     */
    val isStopOrder: Boolean
        get() = orderType.type == AppConstants.OrderTypeValue.STOP_LOSS ||
                orderType.type == AppConstants.OrderTypeValue.STOP_LOSS_LIMIT ||
                orderType.type == AppConstants.OrderTypeValue.TAKE_PROFIT ||
                orderType.type == AppConstants.OrderTypeValue.TAKE_PROFIT_LIMIT ||
                orderType.type == AppConstants.OrderTypeValue.TRAILING_STOP

    val isPostOnly: Boolean
        get() = hasParameter(AppConstants.OrderParameterValue.POST_ONLY)

    val isReduceOnlyFlag: Boolean
        get() = hasParameter(AppConstants.OrderParameterValue.REDUCE_ONLY)

    val isIocOrFok: Boolean
        get() = timeInForce?.type == AppConstants.TimeInForceValue.IOC || timeInForce?.type == AppConstants.TimeInForceValue.FOK

    private fun hasParameter(value: AppConstants.OrderParameterValue): Boolean {
        return parameters.any { it.type == value }
    }
}
