/*
 * Lists closed positions on the shared position row. Each row shows the symbol, a detail line with
 * side, size and entry-to-close prices, and the PnL formatted with USDT appended. The adapter
 * holds the caller's list by reference, not a copy: setItems swaps in another list, and reload
 * must follow any in-place edit for the rows to match. Row taps and the action button report to
 * the listener from setActionListener and do nothing while none is set.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.FormatUtils
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMEPositionItem

/** Closed positions of an account: symbol, side, entry and close, realised PnL; a tap views one, its button ignores it. */
class ClosedPositionsAdapter(private val context: Context) : RecyclerView.Adapter<ClosedPositionsAdapter.PositionHolder>() {

    interface PositionActionListener {
        fun onViewPosition(position: CTMEPositionItem)
        fun onIgnorePosition(position: CTMEPositionItem)
    }

    class PositionHolder(view: View) : RecyclerView.ViewHolder(view) {
        val symbol: TextView = view.findViewById<TextView>(R.id.positionSymbol)!!
        val detail: TextView = view.findViewById<TextView>(R.id.positionDetail)!!
        val pnl: TextView = view.findViewById<TextView>(R.id.positionPnl)!!
        val action: TextView = view.findViewById<TextView>(R.id.positionActionButton)!!
    }

    private var items: List<CTMEPositionItem> = ArrayList()
    private var listener: PositionActionListener? = null

    fun setActionListener(listener: PositionActionListener) {
        this.listener = listener
    }

    fun setItems(items: List<CTMEPositionItem>) {
        // getItemCount and binding read this very list, so changing it without reload leaves the
        // shown rows stale.
        this.items = items
        notifyDataSetChanged()
    }

    /** The list it holds changed in place. */
    fun reload() {
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PositionHolder =
        PositionHolder(LayoutInflater.from(context).inflate(R.layout.bk_position_row, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: PositionHolder, position: Int) {
        val item = items[position]
        holder.symbol.text = item.symbol()
        // For example, side BUY, size 2, entry 100 and close 110 show "BUY 2 100 → 110"; these
        // values print as string templates render them, while the PnL goes through
        // formatSmartDecimals.
        holder.detail.text = "${item.side()} ${item.size()} ${item.entryPrice()} → ${item.closePrice()}"
        holder.pnl.text = FormatUtils.formatSmartDecimals(item.pnl()) + " USDT"
        // The row layout is shared with OpenPositionsAdapter, which labels this same button close,
        // so the text is set on every bind.
        holder.action.text = context.getString(R.string.ignore_position)
        // Handlers are set again on every bind, so a recycled holder reports the item now at its
        // position.
        holder.itemView.setOnClickListener { listener?.onViewPosition(item) }
        holder.action.setOnClickListener { listener?.onIgnorePosition(item) }
    }
}
