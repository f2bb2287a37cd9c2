/*
 * Shows ranking items as numbered rows. Each row holds an alias, a premium or free-copy label, and
 * one stats line with ROE, net profit, win rate and trade count. The positions, orders and copy
 * buttons of a row each pass that row's item to the matching method of the listener from
 * setItemListener. setItems copies the given list in and redraws every row.
 */
package app.ralvovo.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.FormatUtils
import app.util.StringResources
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMELiteUserStatsItem

/** The masters ranking, one row per master (place, alias, premium or free copy, ROE, profit, win rate) with its positions, orders and copy buttons. */
class RankingListAdapter(private val context: Context) : RecyclerView.Adapter<RankingListAdapter.RankingHolder>() {

    interface RankingItemListener {
        fun onPositionsClick(rankingItem: CTMELiteUserStatsItem)

        fun onOrdersClick(rankingItem: CTMELiteUserStatsItem)

        fun onCopyClick(rankingItem: CTMELiteUserStatsItem)
    }

    class RankingHolder(view: View) : RecyclerView.ViewHolder(view) {
        val index: TextView = view.findViewById<TextView>(R.id.rankingIndex)!!
        val alias: TextView = view.findViewById<TextView>(R.id.alias)!!
        val premium: TextView = view.findViewById<TextView>(R.id.premiumMasterView)!!
        val stats: TextView = view.findViewById<TextView>(R.id.rankingStats)!!
        val positions: View = view.findViewById<View>(R.id.seePositionsButton)!!
        val orders: View = view.findViewById<View>(R.id.seeOrdersButton)!!
        val copy: View = view.findViewById<View>(R.id.copyUserButton)!!
    }

    private val items = ArrayList<CTMELiteUserStatsItem>()
    private var listener: RankingItemListener? = null

    fun setItemListener(listener: RankingItemListener) {
        this.listener = listener
    }

    fun setItems(rankingItems: ArrayList<CTMELiteUserStatsItem>) {
        items.clear()
        items.addAll(rankingItems)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RankingHolder =
        RankingHolder(LayoutInflater.from(context).inflate(R.layout.ctme_ranking_row, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RankingHolder, position: Int) {
        val item = items[position]
        // The place is the adapter position plus one, so the order of the list passed to setItems
        // is the ranking order; the first item shows 1.
        holder.index.text = "${position + 1}"
        holder.alias.text = item.alias
        holder.premium.text = StringResources.getString(if (item.isPremium) R.string.premium else R.string.free_copy)
        // Only a positive ROE gets a plus. roe and winRate are scaled by 100 before formatPercent,
        // e.g. roe 0.153 is passed as 15.3.
        val sign = if (item.roe > 0) "+" else ""
        holder.stats.text = "ROE $sign${FormatUtils.formatPercent(item.roe * 100)} · ${FormatUtils.formatSmartDecimals(item.netProfit)} USDT · " +
            "${FormatUtils.formatPercent(item.winRate * 100)} (${item.tradeCount})"
        // All three handlers are set again on each bind, because a recycled row must act on its
        // current item and not on the item it showed before.
        holder.positions.setOnClickListener { listener?.onPositionsClick(item) }
        holder.orders.setOnClickListener { listener?.onOrdersClick(item) }
        holder.copy.setOnClickListener { listener?.onCopyClick(item) }
    }
}
