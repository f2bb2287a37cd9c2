package app.ralvovo.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import app.util.FormatUtils
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTSGCopierInfoItem
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTSGUpdateCopierInfoRequest
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTSGUpdateCopierInfoType

class CopierChannelsFragment {
    /**
     * Copies every edit of the balance percentage field into ec and adds BALANCE_PERCENTAGE to the
     * update request, so the request lists this field as changed.
     */
    class BalancePercentageWatcher(private val editBalancePercentage: EditText, private val ctsgUpdateCopierInfoRequest: CTSGUpdateCopierInfoRequest, private val ec: CTSGCopierInfoItem, private val buttonUpdate: Button, private val fragment: CopierChannelsFragment) :
        TextWatcher {
        override fun afterTextChanged(s: Editable) {
            val value = editBalancePercentage.text.toString()
            // Leading zeros are stripped only when the parsed value is positive, e.g. "007"
            // becomes "7". "0" and "00" parse to zero and are left as typed, so a zero can still
            // be entered.
            if (value.startsWith("0") && FormatUtils.parseDoubleSafe(value) > 0) {
                // setText runs this watcher again from inside this call. trimStart removes every
                // leading '0', so the nested pass skips this branch and the recursion stops after
                // one level. The outer call then repeats the steps below on the same text.
                editBalancePercentage.setText(value.trimStart('0'))
                // setText puts the cursor back at the start, so it is moved to the end to let
                // typing continue after the digits.
                editBalancePercentage.setSelection(editBalancePercentage.text.toString().length)
            }

            // The type is added on every edit, even when the parsed value equals the one already
            // stored in ec.
            ctsgUpdateCopierInfoRequest.addType(CTSGUpdateCopierInfoType.BALANCE_PERCENTAGE)
            // Reads the field again instead of using value, because the text may have been trimmed
            // above.
            ec.balancePercentage = FormatUtils.parseDoubleSafe(editBalancePercentage.text.toString())
            enableSaveButton(fragment, buttonUpdate)
        }

        /**
         * Only afterTextChanged does work; TextWatcher requires the other two callbacks, and they
         * are left empty.
         */
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    /**
     * Same steps as BalancePercentageWatcher, storing maxOpenFiat and recording MAX_OPEN_FIAT.
     */
    class MaxOpenFiatWatcher(private val editMaxOpenFiat: EditText, private val ctsgUpdateCopierInfoRequest: CTSGUpdateCopierInfoRequest, private val ec: CTSGCopierInfoItem, private val buttonUpdate: Button, private val fragment: CopierChannelsFragment) :
        TextWatcher {
        override fun afterTextChanged(s: Editable) {
            val value = editMaxOpenFiat.text.toString()
            if (value.startsWith("0") && FormatUtils.parseDoubleSafe(value) > 0) {
                editMaxOpenFiat.setText(value.trimStart('0'))
                editMaxOpenFiat.setSelection(editMaxOpenFiat.text.toString().length)
            }

            ctsgUpdateCopierInfoRequest.addType(CTSGUpdateCopierInfoType.MAX_OPEN_FIAT)
            ec.maxOpenFiat = FormatUtils.parseDoubleSafe(editMaxOpenFiat.text.toString())
            enableSaveButton(fragment, buttonUpdate)

        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    /**
     * Same steps as BalancePercentageWatcher, storing fiatPerTrade and recording FIAT_PER_TRADE.
     */
    class FiatPerTradeWatcher(private val editAmountPerTrade: EditText, private val ctsgUpdateCopierInfoRequest: CTSGUpdateCopierInfoRequest, private val ec: CTSGCopierInfoItem, private val buttonUpdate: Button, private val fragment: CopierChannelsFragment) :
        TextWatcher {
        override fun afterTextChanged(s: Editable) {
            val amountStr = editAmountPerTrade.text.toString()
            if (amountStr.startsWith("0") && FormatUtils.parseDoubleSafe(amountStr) > 0) {
                editAmountPerTrade.setText(amountStr.trimStart('0'))
                editAmountPerTrade.setSelection(editAmountPerTrade.text.toString().length)
            }

            ctsgUpdateCopierInfoRequest.addType(CTSGUpdateCopierInfoType.FIAT_PER_TRADE)
            ec.fiatPerTrade = FormatUtils.parseDoubleSafe(editAmountPerTrade.text.toString())
            enableSaveButton(fragment, buttonUpdate)

        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    /**
     * Takes ec before the request, unlike most watchers here. Otherwise it follows
     * BalancePercentageWatcher, except that one edit records two types.
     */
    class LeverageWatcher(private val editLeverage: EditText, private val ec: CTSGCopierInfoItem, private val ctsgUpdateCopierInfoRequest: CTSGUpdateCopierInfoRequest, private val buttonUpdate: Button, private val fragment: CopierChannelsFragment) :
        TextWatcher {
        override fun afterTextChanged(s: Editable) {
            val value = editLeverage.text.toString()
            if (value.startsWith("0") && FormatUtils.parseDoubleSafe(value) > 0) {
                editLeverage.setText(value.trimStart('0'))
                editLeverage.setSelection(editLeverage.text.toString().length)
            }

            ec.leverage = FormatUtils.parseDoubleSafe(editLeverage.text.toString())
            // A leverage edit marks both UPDATE_LEVERAGE and LEVERAGE_VALUE, and the value is
            // stored in ec before either is added.
            ctsgUpdateCopierInfoRequest.addType(CTSGUpdateCopierInfoType.UPDATE_LEVERAGE)
            ctsgUpdateCopierInfoRequest.addType(CTSGUpdateCopierInfoType.LEVERAGE_VALUE)
            enableSaveButton(fragment, buttonUpdate)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    /**
     * Same steps as BalancePercentageWatcher, storing defaultStopLoss before recording
     * DEFAULT_STOP_LOSS. Like LeverageWatcher, it takes ec before the request.
     */
    class DefaultStopLossWatcher(private val editDefaultStopLoss: EditText, private val ec: CTSGCopierInfoItem, private val ctsgUpdateCopierInfoRequest: CTSGUpdateCopierInfoRequest, private val buttonUpdate: Button, private val fragment: CopierChannelsFragment) :
        TextWatcher {
        override fun afterTextChanged(s: Editable) {
            val value = editDefaultStopLoss.text.toString()
            if (value.startsWith("0") && FormatUtils.parseDoubleSafe(value) > 0) {
                editDefaultStopLoss.setText(value.trimStart('0'))
                editDefaultStopLoss.setSelection(editDefaultStopLoss.text.toString().length)
            }

            ec.defaultStopLoss = FormatUtils.parseDoubleSafe(editDefaultStopLoss.text.toString())
            ctsgUpdateCopierInfoRequest.addType(CTSGUpdateCopierInfoType.DEFAULT_STOP_LOSS)
            enableSaveButton(fragment, buttonUpdate)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    /**
     * Integer counterpart of BalancePercentageWatcher. It uses parseIntSafe for both the zero
     * check and the stored maxTargets, under MAX_TARGETS.
     */
    class MaxTargetsWatcher(private val editMaxTargets: EditText, private val ctsgUpdateCopierInfoRequest: CTSGUpdateCopierInfoRequest, private val ec: CTSGCopierInfoItem, private val buttonUpdate: Button, private val fragment: CopierChannelsFragment) :
        TextWatcher {
        override fun afterTextChanged(s: Editable) {
            val value = editMaxTargets.text.toString()
            if (value.startsWith("0") && FormatUtils.parseIntSafe(value) > 0) {
                editMaxTargets.setText(value.trimStart('0'))
                editMaxTargets.setSelection(editMaxTargets.text.toString().length)
            }

            ctsgUpdateCopierInfoRequest.addType(CTSGUpdateCopierInfoType.MAX_TARGETS)
            ec.maxTargets = FormatUtils.parseIntSafe(editMaxTargets.text.toString())
            enableSaveButton(fragment, buttonUpdate)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    /**
     * Integer watcher like MaxTargetsWatcher, storing maxOpenPositions under MAX_OPEN_POSITIONS.
     */
    class MaxOpenPositionsWatcher(private val editMaxOpenPositions: EditText, private val ctsgUpdateCopierInfoRequest: CTSGUpdateCopierInfoRequest, private val ec: CTSGCopierInfoItem, private val buttonUpdate: Button, private val fragment: CopierChannelsFragment) :
        TextWatcher {
        override fun afterTextChanged(s: Editable) {
            val value = editMaxOpenPositions.text.toString()
            if (value.startsWith("0") && FormatUtils.parseIntSafe(value) > 0) {
                editMaxOpenPositions.setText(value.trimStart('0'))
                editMaxOpenPositions.setSelection(editMaxOpenPositions.text.toString().length)
            }


            ctsgUpdateCopierInfoRequest.addType(CTSGUpdateCopierInfoType.MAX_OPEN_POSITIONS)
            ec.maxOpenPositions = FormatUtils.parseIntSafe(editMaxOpenPositions.text.toString())
            enableSaveButton(fragment, buttonUpdate)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    /**
     * Integer watcher like MaxTargetsWatcher, storing maxDailyPositions under MAX_DAILY_POSITIONS.
     */
    class MaxDailyPositionsWatcher(private val editMaxDailyPositions: EditText, private val ctsgUpdateCopierInfoRequest: CTSGUpdateCopierInfoRequest, private val ec: CTSGCopierInfoItem, private val buttonUpdate: Button, private val fragment: CopierChannelsFragment) :
        TextWatcher {
        override fun afterTextChanged(s: Editable) {
            val value = editMaxDailyPositions.text.toString()
            if (value.startsWith("0") && FormatUtils.parseIntSafe(value) > 0) {
                editMaxDailyPositions.setText(value.trimStart('0'))
                editMaxDailyPositions.setSelection(editMaxDailyPositions.text.toString().length)
            }

            ctsgUpdateCopierInfoRequest.addType(CTSGUpdateCopierInfoType.MAX_DAILY_POSITIONS)
            ec.maxDailyPositions = FormatUtils.parseIntSafe(editMaxDailyPositions.text.toString())
            enableSaveButton(fragment, buttonUpdate)

        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    /**
     * Same steps as BalancePercentageWatcher, storing maxLossFiat and recording MAX_LOSS_FIAT.
     */
    class MaxLossFiatWatcher(private val editMaxLossFiat: EditText, private val ctsgUpdateCopierInfoRequest: CTSGUpdateCopierInfoRequest, private val ec: CTSGCopierInfoItem, private val buttonUpdate: Button, private val fragment: CopierChannelsFragment) :
        TextWatcher {
        override fun afterTextChanged(s: Editable) {
            val value = editMaxLossFiat.text.toString()
            if (value.startsWith("0") && FormatUtils.parseDoubleSafe(value) > 0) {
                editMaxLossFiat.setText(value.trimStart('0'))
                editMaxLossFiat.setSelection(editMaxLossFiat.text.toString().length)
            }
            ctsgUpdateCopierInfoRequest.addType(CTSGUpdateCopierInfoType.MAX_LOSS_FIAT)
            ec.maxLossFiat = FormatUtils.parseDoubleSafe(editMaxLossFiat.text.toString())
            enableSaveButton(fragment, buttonUpdate)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    /**
     * Same steps as BalancePercentageWatcher, storing maxLossPositionFiat and recording
     * MAX_LOSS_POSITION_FIAT.
     */
    class MaxLossPositionFiatWatcher(private val editMaxLossPositionFiat: EditText, private val ctsgUpdateCopierInfoRequest: CTSGUpdateCopierInfoRequest, private val ec: CTSGCopierInfoItem, private val buttonUpdate: Button, private val fragment: CopierChannelsFragment) :
        TextWatcher {
        override fun afterTextChanged(s: Editable) {
            val value = editMaxLossPositionFiat?.text.toString()
            if (value.startsWith("0") && FormatUtils.parseDoubleSafe(value) > 0) {
                editMaxLossPositionFiat.setText(value.trimStart('0'))
                editMaxLossPositionFiat.setSelection(editMaxLossPositionFiat.text.toString().length)
            }

            ctsgUpdateCopierInfoRequest.addType(CTSGUpdateCopierInfoType.MAX_LOSS_POSITION_FIAT)
            ec.maxLossPositionFiat = FormatUtils.parseDoubleSafe(editMaxLossPositionFiat.text.toString())
            enableSaveButton(fragment, buttonUpdate)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    /**
     * Same steps as BalancePercentageWatcher, storing maxDailyInvestFiat and recording
     * MAX_DAILY_INVEST_FIAT.
     */
    class MaxDailyInvestFiatWatcher(private val editMaxDailyInvestFiat: EditText, private val ctsgUpdateCopierInfoRequest: CTSGUpdateCopierInfoRequest, private val ec: CTSGCopierInfoItem, private val buttonUpdate: Button, private val fragment: CopierChannelsFragment) :
        TextWatcher {
        override fun afterTextChanged(s: Editable) {
            val value = editMaxDailyInvestFiat.text.toString()
            if (value.startsWith("0") && FormatUtils.parseDoubleSafe(value) > 0) {
                editMaxDailyInvestFiat.setText(value.trimStart('0'))
                editMaxDailyInvestFiat.setSelection(editMaxDailyInvestFiat.text.toString().length)
            }
            ctsgUpdateCopierInfoRequest.addType(CTSGUpdateCopierInfoType.MAX_DAILY_INVEST_FIAT)
            ec.maxDailyInvestFiat = FormatUtils.parseDoubleSafe(editMaxDailyInvestFiat.text.toString())
            enableSaveButton(fragment, buttonUpdate)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }
}
