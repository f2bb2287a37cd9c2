/*
 * Mirrors a max-loss fiat EditText into the copier item. Positive entries drop leading zeros and
 * the parsed value is stored as maxLossFiat. MAX_LOSS_FIAT is then marked on the shared request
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

class MaxLossFiatWatcher(private val maxLossFiat: EditText, private val updateCopierRequest: CTMEUpdateCopierInfoRequest,
                         private val item: CTMECopierInfoItem, private val actions: Button?,
                         private val caller: RalvoVoMyCopiesFragment
) :
    TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        val currentStr = maxLossFiat.text.toString()
        // Text like "0" or "000" has value zero and stays as typed; "040" has value 40 and becomes
        // "40".
        if (currentStr.startsWith("0")) {
            val doubleValue = FormatUtils.parseDoubleSafe(currentStr)
            if (doubleValue > 0.0) {
                maxLossFiat.setText(currentStr.trimStart('0'))
                // Replacing the text triggers this watcher once more. The trimmed text no longer
                // starts with '0', so that run only repeats the updates below.
                maxLossFiat.setSelection(maxLossFiat.text.toString().length)
            }
        }
        updateCopierRequest.addUpdateType(CTMEUpdateCopierInfoType.MAX_LOSS_FIAT)
        item.maxLossFiat = FormatUtils.parseDoubleSafe(maxLossFiat.text.toString())
        caller.styleActionButton(actions)
    }
}
