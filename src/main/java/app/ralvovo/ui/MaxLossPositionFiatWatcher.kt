/*
 * Mirrors a max-loss-per-position fiat EditText into the copier item. Positive entries drop
 * leading zeros and the parsed value goes to maxLossPositionFiat. MAX_LOSS_POSITION_FIAT is then
 * marked on the shared request and the fragment restyles the action button.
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

class MaxLossPositionFiatWatcher(private val maxLossPositionFiat: EditText, private val updateCopierRequest: CTMEUpdateCopierInfoRequest,
                                 private val item: CTMECopierInfoItem, private val actions: Button?,
                                 private val caller: RalvoVoMyCopiesFragment
) :
    TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        val currentStr = maxLossPositionFiat?.text.toString()
        // Only a leading zero on a positive value is removed, so "0150" becomes "150". An empty
        // field skips this check, and "0" is left unchanged.
        if (currentStr.startsWith("0")) {
            val doubleValue = FormatUtils.parseDoubleSafe(currentStr)
            if (doubleValue > 0.0) {
                maxLossPositionFiat.setText(currentStr.trimStart('0'))
                maxLossPositionFiat.setSelection(maxLossPositionFiat.text.toString().length)
            }
        }
        // These run after the possible replacement, so the item gets the value of the text the
        // user now sees.
        updateCopierRequest.addUpdateType(CTMEUpdateCopierInfoType.MAX_LOSS_POSITION_FIAT)
        item.maxLossPositionFiat = FormatUtils.parseDoubleSafe(maxLossPositionFiat.text.toString())
        caller.styleActionButton(actions)
    }
}
