/*
 * Shows position items as rows: symbol and side above size, entry price and signed result in USDT.
 * setItems copies the given list and redraws all rows; updateItems is the same call, and refresh
 * only redraws. Each bind either wires tap and long-press handlers, which pass the row's item to
 * the listener from setPositionActionListener, or removes them when the adapter was built with
 * enabled false.
 */
package app.ralvovo.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.FormatUtils
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMEPositionItem

/**
 * Closed positions of a master or copier, one row each with its result. Rows can be acted on (tap,
 * long press) only when enabled: the user's own account, not a master's.
 */
class ClosedPositionsAdapter(private val context: Context, private val enabled: Boolean = true) :
    RecyclerView.Adapter<ClosedPositionsAdapter.PositionHolder>() {

    interface PositionActionListener {
        fun onPositionClicked(position: CTMEPositionItem)

        /**
         * Has an empty default, so a listener that only handles taps need not override it.
         */
        fun onPositionLongPressed(position: CTMEPositionItem) {}
    }

    class PositionHolder(view: View) : RecyclerView.ViewHolder(view) {
        val symbol: TextView = view.findViewById<TextView>(R.id.positionSymbol)!!
        val detail: TextView = view.findViewById<TextView>(R.id.positionDetail)!!
    }

    private val items = ArrayList<CTMEPositionItem>()
    private var listener: PositionActionListener? = null

    fun setPositionActionListener(listener: PositionActionListener) {
        this.listener = listener
    }

    fun setItems(positions: List<CTMEPositionItem>) {
        items.clear()
        items.addAll(positions)
        notifyDataSetChanged()
    }

    fun updateItems(positions: List<CTMEPositionItem>) = setItems(positions)

    fun refresh() = notifyDataSetChanged()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PositionHolder =
        PositionHolder(LayoutInflater.from(context).inflate(R.layout.ctme_position_row, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: PositionHolder, position: Int) {
        val item = items[position]
        // Only a positive result gets a plus added, e.g. pnl 12.5 is prefixed with +, while 0 and
        // negative values get no added sign.
        val sign = if (item.pnl() > 0) "+" else ""
        holder.symbol.text = "${item.symbol()} ${item.side()}"
        holder.detail.text = "${FormatUtils.formatPlainValue(item.size())} @ ${FormatUtils.formatPlainValue(item.entryPrice())} · $sign${FormatUtils.formatSmartDecimals(item.pnl())} USDT"
        if (enabled) {
            // The listener is read when the tap happens, so one set after binding still gets the
            // event; with none set, the tap does nothing.
            holder.itemView.setOnClickListener { listener?.onPositionClicked(item) }
            holder.itemView.setOnLongClickListener {
                listener?.onPositionLongPressed(item)
                // Returning true consumes the long press, so it isn't also delivered as a tap.
                true
            }
        } else {
            // The disabled branch clears both handlers, so taps and long presses reach no
            // listener.
            holder.itemView.setOnClickListener(null)
            holder.itemView.setOnLongClickListener(null)
        }
    }
}
