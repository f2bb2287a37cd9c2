/*
 * Mirrors a balance-percentage EditText into a copier info item. Each edit strips surplus leading
 * zeros from a positive entry and stores the parsed number on the item. It then marks
 * BALANCE_PERCENTAGE on the shared update request and has the fragment restyle the action button.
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

class BalancePercentageWatcher(
    private val balancePercentage: EditText, 
    private val updateCopierRequest: CTMEUpdateCopierInfoRequest,
    private val item: CTMECopierInfoItem, private val actions: Button?,
    private val caller: RalvoVoMyCopiesFragment) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        val currentStr = balancePercentage.text.toString()
        // Only text beginning with zero is examined. "007" parses to 7 and trims to "7", so it is
        // replaced. "0.5" trims to itself and stays. "0" and "00" parse to zero and are left as
        // typed.
        if (currentStr.startsWith("0")) {
            val doubleValue = FormatUtils.parseDoubleSafe(currentStr)
            val trimmedStr = trimLeadingZeros(currentStr)
            if (doubleValue > 0.0 && trimmedStr != currentStr) {
                // This setText fires the watcher again; it settles because the new text is
                // already trimmed.
                balancePercentage.setText(trimmedStr)
                // Puts the cursor after the last character of the replaced text, so typing
                // continues at the end.
                balancePercentage.setSelection(balancePercentage.text.toString().length)
            }
        }

        // These steps read the field after any trim, so the item holds the final text's value.
        // When setText ran, the nested call has already done them once with the same text.
        updateCopierRequest.addUpdateType(CTMEUpdateCopierInfoType.BALANCE_PERCENTAGE)
        item.balancePercentage = FormatUtils.parseDoubleSafe(balancePercentage.text.toString())
        caller.styleActionButton(actions)
    }
}

/** The text without its leading zeros, keeping one before a decimal point: "007" gives "7", "00.5" gives "0.5". */
internal fun trimLeadingZeros(text: String) = text.trimStart('0').let { if (it.startsWith(".")) "0$it" else it }
