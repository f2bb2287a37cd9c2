/*
 * Keeps a max-open fiat EditText and the copier item in step. Positive entries lose leading zeros
 * and the parsed value is stored as maxOpenFiat. MAX_OPEN_FIAT is then marked on the shared
 * request and the fragment restyles the action button.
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

class MaxOpenFiatWatcher(private val maxOpenFiat: EditText, private val updateCopierRequest: CTMEUpdateCopierInfoRequest,
                         private val item: CTMECopierInfoItem, private val actions: Button?,
                         private val caller: RalvoVoMyCopiesFragment
) :
    TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        val currentStr = maxOpenFiat.text.toString()
        // "0" and "00" parse to zero and are kept; "0250" parses to 250 and is shown as "250".
        if (currentStr.startsWith("0")) {
            val doubleValue = FormatUtils.parseDoubleSafe(currentStr)
            if (doubleValue > 0.0) {
                maxOpenFiat.setText(currentStr.trimStart('0'))
                // setText re-enters this watcher. The nested run sees no leading zero and goes
                // straight to the updates, which then run again here.
                maxOpenFiat.setSelection(maxOpenFiat.text.toString().length)
            }
        }
        updateCopierRequest.addUpdateType(CTMEUpdateCopierInfoType.MAX_OPEN_FIAT)
        item.maxOpenFiat = FormatUtils.parseDoubleSafe(maxOpenFiat.text.toString())
        caller.styleActionButton(actions)
    }
}
