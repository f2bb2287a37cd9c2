/*
 * Lists the copier accounts of the Bk screen from a list the adapter holds by reference; setItems
 * replaces it. Each row shows the alias, one state word and the email. Each row also sets three
 * click handlers that report its item to the listener from setActionListener. A tap on the row
 * goes to onResetCopier, and the two buttons go to onOpenPositions and onClosedPositions.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTBkUserInfoItem

/**
 * The copier accounts of the Bk screen, one row each: alias, state (not configured, paused, the modes it copies)
 * and the owner's email; a tap opens its options, the two buttons its open and closed positions.
 */
class CopierListAdapter(private val context: Context) : RecyclerView.Adapter<CopierListAdapter.CopierHolder>() {

    interface CopierActionListener {
        fun onOpenPositions(item: CTBkUserInfoItem)
        fun onClosedPositions(item: CTBkUserInfoItem)
        fun onResetCopier(item: CTBkUserInfoItem)
    }

    class CopierHolder(view: View) : RecyclerView.ViewHolder(view) {
        val alias: TextView = view.findViewById<TextView>(R.id.copierAlias)!!
        val state: TextView = view.findViewById<TextView>(R.id.copierState)!!
        val email: TextView = view.findViewById<TextView>(R.id.copierEmail)!!
        val openPositions: View = view.findViewById<View>(R.id.copierOpenPositionsButton)!!
        val closedPositions: View = view.findViewById<View>(R.id.copierClosedPositionsButton)!!
    }

    private var items: List<CTBkUserInfoItem> = ArrayList()
    private var listener: CopierActionListener? = null

    fun setActionListener(listener: CopierActionListener) {
        this.listener = listener
    }

    fun setItems(items: List<CTBkUserInfoItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CopierHolder =
        CopierHolder(LayoutInflater.from(context).inflate(R.layout.bk_copier_row, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: CopierHolder, position: Int) {
        val item = items[position]
        // An empty alias shows the not-set text instead of a blank title.
        holder.alias.text = item.alias().ifEmpty { context.getString(R.string.not_set) }
        // The first true case wins, so an unconfigured copier shows not set even when paused, and
        // a paused one shows paused whatever its mode. For example, a configured, running copier
        // with futures off shows spot.
        holder.state.text = when {
            !item.isConfigured() -> context.getString(R.string.not_set)
            item.isPaused() -> context.getString(R.string.paused)
            item.isFuturesEnabled() -> context.getString(R.string.futures)
            else -> context.getString(R.string.spot)
        }
        holder.email.text = item.email()
        // Hidden when empty so the row closes up; set both ways because holders are reused.
        holder.email.visibility = if (item.email().isEmpty()) View.GONE else View.VISIBLE
        // A tap on the row body is reported as onResetCopier.
        holder.itemView.setOnClickListener { listener?.onResetCopier(item) }
        holder.openPositions.setOnClickListener { listener?.onOpenPositions(item) }
        holder.closedPositions.setOnClickListener { listener?.onClosedPositions(item) }
    }
}
