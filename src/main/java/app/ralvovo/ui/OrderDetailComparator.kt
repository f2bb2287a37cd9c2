/*
 * Orders order details by finishDate ascending using compareValues, which ranks a null before any
 * value.
 */
package app.ralvovo.ui

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem

class OrderDetailComparator : Comparator<KTOrderDetailItem> {
    override fun compare(o1: KTOrderDetailItem, o2: KTOrderDetailItem): Int {
        return compareValues(o1.finishDate, o2.finishDate)
    }
}
