package app.selector

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalvelio.forbittrex.R

/**
 * Rows of a selector sheet: one per option (shown by its text), the one at selectedIndex in bold.
 * A tap marks the row and hands its option to the listener.
 */
class SelectorAdapter(
    private val context: Context,
    private val options: ArrayList<*>,
    private var selectedIndex: Int
) : RecyclerView.Adapter<SelectorAdapter.OptionHolder>() {

    interface OnItemSelectedListener {
        fun onItemSelected(data: Any)
    }

    private var listener: OnItemSelectedListener? = null

    fun setOnSelectedListener(listener: OnItemSelectedListener?) {
        this.listener = listener
    }

    class OptionHolder(view: View) : RecyclerView.ViewHolder(view) {
        val value: TextView = view.findViewById<TextView>(R.id.selectorValue)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionHolder =
        OptionHolder(LayoutInflater.from(context).inflate(R.layout.sc_selector_row_view, parent, false))

    override fun getItemCount(): Int = options.size

    override fun onBindViewHolder(holder: OptionHolder, position: Int) {
        val option = options[position]
        holder.value.text = option.toString()
        holder.value.setTypeface(null, if (position == selectedIndex) Typeface.BOLD else Typeface.NORMAL)
        holder.itemView.setOnClickListener {
            val index = holder.adapterPosition
            if (index == RecyclerView.NO_POSITION) return@setOnClickListener
            val previous = selectedIndex
            selectedIndex = index
            notifyItemChanged(previous)
            notifyItemChanged(index)
            options[index]?.let { listener?.onItemSelected(it) }
        }
    }
}
