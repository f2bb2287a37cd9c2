package app.ralvovo.ui

import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMEPositionItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem

/** What the masters ranking hands to the copy-trading ME screen around it. */
interface RalvoVoListener {
    /** A master was copied: the user's copies should show the new copier. */
    fun onCopierAdded()

    fun onPositionSelected(position: CTMEPositionItem)

    fun onOrderSelected(order: KTOrderDetailItem)
}
