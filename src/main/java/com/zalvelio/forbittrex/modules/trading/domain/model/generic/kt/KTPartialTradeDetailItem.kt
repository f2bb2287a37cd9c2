package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

import app.util.FormatUtils

/**
 * One fill of an order: its id, the amount traded, its value in quote currency and the fee
 * paid. A flagged fill was reported by the exchange for the order (not built from the order).
 */
class KTPartialTradeDetailItem {
    var tradeId: String = ""
    var tradedAmountValue: Double = 0.0
    var quoteValue: Double = 0.0
    var feeValue: Double = 0.0
    var feeCurrency: String = ""
    var isFlagged = false

    /**
     * Makes this the single fill of a filled order that has no recorded fills: the whole filled
     * amount at the executed price, with the order's fee.
     */
    fun fromOrder(orderId: String, order: KTOrderDetailItem): KTPartialTradeDetailItem {
        tradeId = orderId
        tradedAmountValue = order.filledAmountValue
        quoteValue = FormatUtils.multiplyScaled(order.executedPriceValue, order.filledAmountValue)
        feeValue = order.feeAmountValue
        feeCurrency = order.feeAsset
        isFlagged = false
        return this
    }

    fun copyFrom(other: KTPartialTradeDetailItem): KTPartialTradeDetailItem {
        tradeId = other.tradeId
        tradedAmountValue = other.tradedAmountValue
        quoteValue = other.quoteValue
        feeValue = other.feeValue
        feeCurrency = other.feeCurrency
        isFlagged = other.isFlagged
        return this
    }
}
