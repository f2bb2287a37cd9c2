/*
 * Shows position items as rows: symbol and side above size, entry price and leverage. setItems,
 * and its alias updateItems, replace the adapter's list and redraw all rows, while refresh redraws
 * without new data. Each bound row passes its item to the listener from setPositionClickListener
 * when tapped.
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

/** Open positions of a master or copier, one row each (symbol, side, size, entry, leverage); a tap goes to the listener. */
class OpenPositionsAdapter(private val context: Context) : RecyclerView.Adapter<OpenPositionsAdapter.PositionHolder>() {

    interface PositionClickListener {
        fun onPositionClicked(position: CTMEPositionItem)
    }

    class PositionHolder(view: View) : RecyclerView.ViewHolder(view) {
        val symbol: TextView = view.findViewById<TextView>(R.id.positionSymbol)!!
        val detail: TextView = view.findViewById<TextView>(R.id.positionDetail)!!
    }

    private val items = ArrayList<CTMEPositionItem>()
    private var listener: PositionClickListener? = null

    fun setPositionClickListener(listener: PositionClickListener) {
        this.listener = listener
    }

    /**
     * The positions are copied into the adapter's own list, so later changes to the caller's list
     * show only after another setItems.
     */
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
        holder.symbol.text = "${item.symbol()} ${item.side()}"
        // Leverage goes through the same formatter as size and price, then gets an x, e.g. a
        // leverage that formats as 10 reads 10x.
        holder.detail.text = "${FormatUtils.formatPlainValue(item.size())} @ ${FormatUtils.formatPlainValue(item.entryPrice())} · ${FormatUtils.formatPlainValue(item.leverage())}x"
        // The listener is looked up at tap time; with none set, the tap is ignored.
        holder.itemView.setOnClickListener { listener?.onPositionClicked(item) }
    }
}
