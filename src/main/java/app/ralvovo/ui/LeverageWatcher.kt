/*
 * Keeps a leverage EditText and the copier item in step. A positive entry loses surplus leading
 * zeros through trimLeadingZeros and the parsed value goes to item.leverage. Both UPDATE_LEVERAGE
 * and LEVERAGE_VALUE are then marked on the shared request before the fragment restyles the action
 * button.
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

class LeverageWatcher(private val leverage: EditText,
                      private val item: CTMECopierInfoItem, private val updateCopierRequest:
                      CTMEUpdateCopierInfoRequest, private val actions: Button?,
                      private val caller: RalvoVoMyCopiesFragment
) :
    TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        val currentStr = leverage.text.toString()
        if (currentStr.startsWith("0")) {
            val doubleValue = FormatUtils.parseDoubleSafe(currentStr)
            // Trimming keeps a zero before a decimal point: "02" becomes "2", while "0.25" is
            // already trimmed and is left alone. Zero-valued text such as "00" is never touched.
            val trimmedStr = trimLeadingZeros(currentStr)
            if (doubleValue > 0.0 && trimmedStr != currentStr) {
                // Causes one nested run of this method, which finds nothing left to trim and stops
                // trimming.
                leverage.setText(trimmedStr)
                leverage.setSelection(leverage.text.toString().length)
            }
        }

        // Reads the field after any trim; each edit marks both leverage update types, never only
        // one.
        item.leverage = FormatUtils.parseDoubleSafe(leverage.text.toString())
        updateCopierRequest.addUpdateType(CTMEUpdateCopierInfoType.UPDATE_LEVERAGE)
        updateCopierRequest.addUpdateType(CTMEUpdateCopierInfoType.LEVERAGE_VALUE)
        caller.styleActionButton(actions)
    }
}
