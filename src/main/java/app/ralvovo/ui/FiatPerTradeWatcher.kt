/*
 * Syncs a fiat-per-trade EditText with the copier item. Positive entries lose their leading zeros
 * and the parsed value is written to the item. FIAT_PER_TRADE is then marked on the shared request
 * and the fragment restyles the action button.
 */
package app.ralvovo.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText

import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMECopierInfoItem
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMEUpdateCopierInfoRequest
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMEUpdateCopierInfoType

import app.util.FormatUtils

class FiatPerTradeWatcher(
    private val fiatPerTrade: EditText, 
    private val updateCopierRequest: CTMEUpdateCopierInfoRequest,
    private val item: CTMECopierInfoItem, private val actions: Button?,
    private val caller: RalvoVoMyCopiesFragment
    ) :
    TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        // remove leading zeroes
        val currentStr = fiatPerTrade.text.toString()
        // Zero or all-zero text parses to zero and is kept as typed; a positive entry such as "05"
        // becomes "5".
        if (currentStr.startsWith("0")) {
            val doubleValue = FormatUtils.parseDoubleSafe(currentStr)
            if (doubleValue > 0.0) {
                fiatPerTrade.setText(currentStr.trimStart('0'))
                // The setText above re-runs this watcher, but its result never starts with '0', so
                // the nested run skips trimming. The cursor is then moved to the end.
                fiatPerTrade.setSelection(fiatPerTrade.text.toString().length)
            }
        }

        updateCopierRequest.addUpdateType(CTMEUpdateCopierInfoType.FIAT_PER_TRADE)
        item.fiatPerTrade = FormatUtils.parseDoubleSafe(fiatPerTrade.text.toString())
        caller.styleActionButton(actions)
    }
}
