/*
 * Shows copier items in a RecyclerView, inflating one row layout per item and leaving the drawing
 * and click handling of each row to CopierRowBinder.bind. The adapter owns its own copy of the
 * list, which setItems replaces whole. It forwards the binder's select and open-signals callbacks
 * to the one listener set with setListener, and taps made before a listener is set do nothing.
 */
package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTSGCopierInfoItem
import util.CopierRowBinder

/** The user's signal copiers, one row each (see CopierRowBinder). */
class ChannelListAdapter(private val context: Context) : RecyclerView.Adapter<ChannelListAdapter.RowHolder>() {

    interface Listener {
        fun onSelect(item: CTSGCopierInfoItem)
        fun onOpenSignals(item: CTSGCopierInfoItem)
    }

    class RowHolder(view: View) : RecyclerView.ViewHolder(view)

    private val items = ArrayList<CTSGCopierInfoItem>()
    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * Copies the entries, so later changes to the caller's list reach no row until setItems runs
     * again; the full refresh redraws every row.
     */
    fun setItems(items: List<CTSGCopierInfoItem>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder =
        RowHolder(LayoutInflater.from(context).inflate(R.layout.ctsg_copier_info_row2, parent, false))

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        // A new callback object is made on each bind, so a recycled row reports the item it was
        // last bound to.
        CopierRowBinder.bind(holder.itemView, context, items[position], false, object : CopierRowBinder.Companion.RowListener {
            override fun onRowAttached(containerView: View) {}

            override fun onSelect(item: CTSGCopierInfoItem) {
                listener?.onSelect(item)
            }

            override fun onOpenSignals(item: CTSGCopierInfoItem) {
                listener?.onOpenSignals(item)
            }
        })
    }

    override fun getItemCount(): Int = items.size
}
