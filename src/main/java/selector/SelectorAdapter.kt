/*
 * Lists selector options as rows showing each option's toString(), with the row at selectedIndex
 * in bold. A tap moves the selection and redraws every row so the old bold one clears. It then
 * reports the choice to the listener and to the index callback, either of which may be unset.
 */
package selector

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalvelio.forbittrex.R

/** Options of a selector sheet, one row each, the selected one in bold; a tap hands the option to the listener. */
class SelectorAdapter(private val context: Context, private val options: List<*>, private var selectedIndex: Int) :
    RecyclerView.Adapter<SelectorAdapter.OptionHolder>() {

    interface SelectorAdapterListener {
        fun onOptionSelected(option: Any?)
    }

    class OptionHolder(view: View) : RecyclerView.ViewHolder(view)

    private var listener: SelectorAdapterListener? = null
    private var onItemSelected: ((Int) -> Unit)? = null

    fun setListener(listener: SelectorAdapterListener) {
        this.listener = listener
    }

    /** Hands the tapped row's index instead of its option. */
    fun setOnItemSelected(onItemSelected: (Int) -> Unit) {
        this.onItemSelected = onItemSelected
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionHolder =
        OptionHolder(LayoutInflater.from(context).inflate(R.layout.sc_selector_row, parent, false))

    override fun onBindViewHolder(holder: OptionHolder, position: Int) {
        val label = holder.itemView.findViewById<TextView>(R.id.optionLabel)
        label?.text = options[position].toString()
        // Set both ways on each bind because holders are reused, else a recycled row could stay
        // bold.
        label?.setTypeface(null, if (position == selectedIndex) Typeface.BOLD else Typeface.NORMAL)
        holder.itemView.setOnClickListener {
            // Read at tap time, not at bind, since the row may have moved since; NO_POSITION means
            // it is being removed, so the tap is ignored.
            val index = holder.adapterPosition
            if (index != RecyclerView.NO_POSITION) {
                selectedIndex = index
                notifyDataSetChanged()
                listener?.onOptionSelected(options[index])
                onItemSelected?.invoke(index)
            }
        }
    }

    override fun getItemCount(): Int = options.size
}
