package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/**
 * Result of replacing an order: the cancelled order and the orders placed instead.
 */
class KTUpdateOrderResponse {
    var canceledOrder: KTOrderDetailItem? = null
    val orders = ArrayList<KTOrderDetailItem>()

    fun addOrder(order: KTOrderDetailItem) {
        orders.add(order)
    }
}
