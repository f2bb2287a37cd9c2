/*
 * Shows order items as rows: symbol and side, then amount, price and status label, with the finish
 * date added only when the adapter isn't compact and the order has one. setCompact stores the flag
 * and redraws all rows at once, and setItems replaces the list. A tap passes the row's order to
 * the listener's onOrderClick.
 */
package app.ralvovo.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem

/** Orders of a master or copier, one row each (symbol, side, amount, price, status; the finish date unless compact). */
class OrderListAdapter(private val context: Context) : RecyclerView.Adapter<OrderListAdapter.OrderHolder>() {

    interface OrderItemListener {
        fun onOrderClick(order: KTOrderDetailItem)

        fun onOrderAction(order: KTOrderDetailItem)
    }

    class OrderHolder(view: View) : RecyclerView.ViewHolder(view) {
        val symbol: TextView = view.findViewById<TextView>(R.id.orderSymbol)!!
        val detail: TextView = view.findViewById<TextView>(R.id.orderDetail)!!
    }

    private val items = ArrayList<KTOrderDetailItem>()
    private var listener: OrderItemListener? = null
    /**
     * Starts compact, so dates stay hidden until setCompact(false) is called.
     */
    private var compact = true

    fun setListener(listener: OrderItemListener) {
        this.listener = listener
    }

    fun setCompact(compact: Boolean) {
        this.compact = compact
        notifyDataSetChanged()
    }

    fun setItems(orders: ArrayList<KTOrderDetailItem>) {
        items.clear()
        items.addAll(orders)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderHolder =
        OrderHolder(LayoutInflater.from(context).inflate(R.layout.ctme_order_row, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: OrderHolder, position: Int) {
        val order = items[position]
        // A null symbol shows as empty text, leaving the side after a leading space.
        holder.symbol.text = "${order.infoItem.symbol ?: ""} ${order.orderSide.type}"
        // For example, with compact false and a finished order the line reads amount @ price ·
        // status · date; in any other case it ends at the status.
        val date = if (!compact && order.hasFinishDate()) " · ${order.finishDate}" else ""
        holder.detail.text = "${order.amount} @ ${order.price} · ${order.status.label}$date"
        holder.itemView.setOnClickListener { listener?.onOrderClick(order) }
    }
}
