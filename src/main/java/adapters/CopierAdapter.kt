/*
 * Shows the user's copiers of masters, one row per item, from a private copy of the list that
 * setItems fills. Each bind writes the alias, a trading-mode label, the master line and the paused
 * state. It also sets four click handlers that pass the row's item, or for the mode label the
 * master value and trading mode, to the listener set with setListener. No handler acts while no
 * listener is set.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.FormatUtils
import app.util.StringResources
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMECopierInfoItem

/**
 * The user's copiers of masters, one row each (alias, master, trading mode, paused) with its options,
 * pause/continue and delete buttons; a tap on the trading mode hands the master's K5 label and the mode on.
 */
class CopierAdapter(private val context: Context) : RecyclerView.Adapter<CopierAdapter.CopierHolder>() {

    interface CopierAdapterListener {
        fun onRemoveClicked(item: CTMECopierInfoItem)

        fun onEditClicked(item: CTMECopierInfoItem)

        fun onStopClicked(item: CTMECopierInfoItem)

        fun onTradingModeSelected(k5Label: String, tradingMode: String)
    }

    class CopierHolder(view: View) : RecyclerView.ViewHolder(view) {
        val alias: TextView = view.findViewById<TextView>(R.id.alias)!!
        val mode: TextView = view.findViewById<TextView>(R.id.tradingModeLabel)!!
        val master: TextView = view.findViewById<TextView>(R.id.masterAlias)!!
        val paused: View = view.findViewById<View>(R.id.isPausedLabel)!!
        val edit: View = view.findViewById<View>(R.id.editButton)!!
        val stop: TextView = view.findViewById<TextView>(R.id.stopButton)!!
        val remove: View = view.findViewById<View>(R.id.removeButton)!!
    }

    private val items = ArrayList<CTMECopierInfoItem>()
    private var listener: CopierAdapterListener? = null

    fun setListener(listener: CopierAdapterListener) {
        this.listener = listener
    }

    /**
     * Clears and refills the owned list, so the caller may reuse or change its own list afterwards
     * without touching the rows.
     */
    fun setItems(copiers: List<CTMECopierInfoItem>) {
        items.clear()
        items.addAll(copiers)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CopierHolder =
        CopierHolder(LayoutInflater.from(context).inflate(R.layout.ctme_copier_row, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: CopierHolder, position: Int) {
        val item = items[position]
        holder.alias.text = item.alias
        holder.mode.text = FormatUtils.getMarketTypeLabel(item.tradingMode(), false)
        // Puts the localized master label, a colon, then the master name with its value in
        // brackets.
        holder.master.text = "${StringResources.getString(R.string.master)}: ${item.masterName} (${item.masterValue})"
        // GONE rather than INVISIBLE, so an unpaused row leaves no gap; both branches are set
        // because holders are recycled between paused and unpaused rows.
        holder.paused.visibility = if (item.isPaused) View.VISIBLE else View.GONE
        // One button serves both ways: it reads continue for a paused copier and pause otherwise,
        // yet the listener always gets onStopClicked with the item and must act on its paused
        // state.
        holder.stop.text = StringResources.getString(if (item.isPaused) R.string.continue_text else R.string.pause)
        holder.edit.setOnClickListener { listener?.onEditClicked(item) }
        holder.stop.setOnClickListener { listener?.onStopClicked(item) }
        holder.remove.setOnClickListener { listener?.onRemoveClicked(item) }
        // masterValue is what the listener receives as k5Label, alongside the item's trading mode.
        holder.mode.setOnClickListener { listener?.onTradingModeSelected(item.masterValue, item.tradingMode()) }
    }
}
