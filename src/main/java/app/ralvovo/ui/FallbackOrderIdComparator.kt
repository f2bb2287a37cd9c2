/*
 * Wraps another comparator. Only when it reports a tie are the two order details ordered by
 * orderId through compareValues, so equal primary keys still get a fixed order.
 */
package app.ralvovo.ui

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem

class FallbackOrderIdComparator(private val comparator: Comparator<KTOrderDetailItem>)
    : Comparator<KTOrderDetailItem> {
    override fun compare(o1: KTOrderDetailItem, o2: KTOrderDetailItem): Int {
        val result = comparator.compare(o1, o2)
        return if (result == 0) compareValues(o1.orderId, o2.orderId) else result
    }
}
