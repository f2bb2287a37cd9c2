/*
 * Fills one signal copier row from a CTSGCopierInfoItem and reports it through a RowListener. bind
 * sets the channel's title, icon and VIP background, the market type label with the channel's
 * k5Value, and a state label. It then wires the row and signals taps to the listener, and calls
 * onRowAttached last, so the caller adds the row only once it is filled.
 */
package util

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.util.FormatUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTSGCopierInfoItem

/** Fills a signal copier row (ctsg_copier_info_row2): channel, market type, state, and its two actions. */
class CopierRowBinder {
    companion object {
        /**
         * Each callback is given the item bound to the row, so one listener can serve many rows.
         */
        interface RowListener {
            /** The row is filled and may be added to its container. */
            fun onRowAttached(containerView: View)
            fun onSelect(item: CTSGCopierInfoItem)
            fun onOpenSignals(item: CTSGCopierInfoItem)
        }

        /** header: the row heads the copier's options sheet, so tapping it does nothing more. */
        @JvmStatic
        fun bind(view: View, context: Context, item: CTSGCopierInfoItem, header: Boolean, listener: RowListener) {
            val channel = item.channel()
            // Each view is looked up as nullable and set through ?., so a layout lacking one of
            // these ids still binds the rest.
            val channelIcon = view.findViewById<ImageView>(R.id.channelIcon)
            val channelTitle = view.findViewById<TextView>(R.id.channelTitle)
            val copierDetails = view.findViewById<TextView>(R.id.copierDetails)
            val copierState = view.findViewById<TextView>(R.id.copierState)
            val openSignalsButton = view.findViewById<TextView>(R.id.openSignalsButton)

            channelTitle?.text = channel.title()
            // Without an image no load starts, and the ImageView keeps whatever drawable it
            // already had.
            if (channel.hasImage() && channelIcon != null) {
                Glide.with(context)
                    .load(FormatUtils.resolveImageUrl(channel.imagePath()))
                    .apply(RequestOptions.bitmapTransform(RoundedCorners(6)))
                    .into(channelIcon)
            }
            view.background = ContextCompat.getDrawable(context,
                if (channel.isVip()) R.drawable.rounded_stroke_background_16_2 else R.drawable.rounded_stroke_background_16_3)
            copierDetails?.text = "${FormatUtils.getMarketTypeLabel(item.marketType(), false)} · ${channel.k5Value()}"
            // The first match wins: a virtual copier shows virtual_copy even when paused or not
            // configured, and a paused one shows paused even when not configured.
            copierState?.text = when {
                item.isVirtual() -> context.getString(R.string.virtual_copy)
                item.isPaused() -> context.getString(R.string.paused)
                !item.isConfigured() -> context.getString(R.string.not_set)
                else -> context.getString(R.string.active)
            }
            if (!header) {
                view.setOnClickListener { listener.onSelect(item) }
            }
            openSignalsButton?.setOnClickListener { listener.onOpenSignals(item) }
            listener.onRowAttached(view)
        }
    }
}
