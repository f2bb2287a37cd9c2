/*
 * Copies each edit of the alias view onto the copier item, marks ALIAS on the shared update
 * request, then has the fragment restyle the action button.
 */
package app.ralvovo.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.TextView

import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMECopierInfoItem
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMEUpdateCopierInfoRequest
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMEUpdateCopierInfoType

class CopierAliasWatcher(
    val item: CTMECopierInfoItem,
    val alias: TextView,
    val updateCopierRequest: CTMEUpdateCopierInfoRequest,
    val actions: Button?,
    val caller: RalvoVoMyCopiesFragment,
) : TextWatcher {
    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int,
    ) {
    }

    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int,
    ) {
    }

    override fun afterTextChanged(s: Editable?) {
        // The text is read from the alias view itself, not from s. Every change marks ALIAS, even
        // one that restores the earlier alias.
        item.alias = alias.text.toString()
        updateCopierRequest.addUpdateType(CTMEUpdateCopierInfoType.ALIAS)
        caller.styleActionButton(actions)
    }
}
