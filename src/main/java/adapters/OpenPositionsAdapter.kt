/*
 * Lists open positions on the row layout ClosedPositionsAdapter also uses. Each row shows the
 * symbol, a detail line of side, size, entry price and leverage, and the PnL formatted with USDT
 * appended. The list is held by reference: setItems replaces it, and reload redraws after the
 * caller edits it in place. Row taps go to onViewPosition and the action button to
 * onClosePosition, on the listener from setClickListener; nothing happens while none is set.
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

/** Open positions of an account: symbol, side, size and entry, unrealised PnL; a tap views one, its button closes it. */
class OpenPositionsAdapter(private val context: Context) : RecyclerView.Adapter<OpenPositionsAdapter.PositionHolder>() {

    interface PositionClickListener {
        fun onViewPosition(position: CTMEPositionItem)
        fun onClosePosition(position: CTMEPositionItem)
    }

    class PositionHolder(view: View) : RecyclerView.ViewHolder(view) {
        val symbol: TextView = view.findViewById<TextView>(R.id.positionSymbol)!!
        val detail: TextView = view.findViewById<TextView>(R.id.positionDetail)!!
        val pnl: TextView = view.findViewById<TextView>(R.id.positionPnl)!!
        val action: TextView = view.findViewById<TextView>(R.id.positionActionButton)!!
    }

    private var items: List<CTMEPositionItem> = ArrayList()
    private var listener: PositionClickListener? = null

    fun setClickListener(listener: PositionClickListener) {
        this.listener = listener
    }

    fun setItems(items: List<CTMEPositionItem>) {
        // No copy is taken, so the caller's later edits show only after reload or another
        // setItems.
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
        // For example, side SELL, size 0.5, entry 30000 and leverage 10 show "SELL 0.5 @ 30000
        // x10"; these print unformatted, unlike the PnL below.
        holder.detail.text = "${item.side()} ${item.size()} @ ${item.entryPrice()} x${item.leverage()}"
        holder.pnl.text = FormatUtils.formatSmartDecimals(item.pnl()) + " USDT"
        // Set on every bind because ClosedPositionsAdapter gives this shared button another label.
        holder.action.text = context.getString(R.string.close)
        // Handlers are replaced on each bind, so a recycled holder acts on its current item.
        holder.itemView.setOnClickListener { listener?.onViewPosition(item) }
        holder.action.setOnClickListener { listener?.onClosePosition(item) }
    }
}
