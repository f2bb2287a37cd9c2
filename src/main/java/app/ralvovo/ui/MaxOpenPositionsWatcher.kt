/*
 * Mirrors a max-open-positions EditText into the copier item as a whole number via parseIntSafe. A
 * positive count loses its leading zeros. MAX_OPEN_POSITIONS is then marked on the shared request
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

class MaxOpenPositionsWatcher(private val maxOpenPositions: EditText, private val updateCopierRequest: CTMEUpdateCopierInfoRequest,
                              private val item: CTMECopierInfoItem, private val actions: Button?,
                              private val caller: RalvoVoMyCopiesFragment
) :
    TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        val currentStr = maxOpenPositions.text.toString()
        if (currentStr.startsWith("0")) {
            // The integer from parseIntSafe is held in doubleValue and compared with 0.0. "03"
            // gives 3 and is shown as "3", while "0" or "00" give zero and stay.
            val doubleValue = FormatUtils.parseIntSafe(currentStr)
            if (doubleValue > 0.0) {
                maxOpenPositions.setText(currentStr.trimStart('0'))
                maxOpenPositions.setSelection(maxOpenPositions.text.toString().length)
            }
        }
        updateCopierRequest.addUpdateType(CTMEUpdateCopierInfoType.MAX_OPEN_POSITIONS)
        // Stored as an integer count, parsed from the text after any trimming.
        item.maxOpenPositions = FormatUtils.parseIntSafe(maxOpenPositions.text.toString())
        caller.styleActionButton(actions)
    }
}
