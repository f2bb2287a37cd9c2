package app.ralvovo.ui

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMECopierBalanceType
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMECopierLeverageType
import com.zalvelio.forbittrex.modules.ralvovo.presentation.presenter.RalvoVoMEMyCopiesPresenter
import app.util.FormatUtils
import app.util.StringResources
import app.ralvovo.model.CopierViewData
import dagger.hilt.android.AndroidEntryPoint

/**
 * Screen listing the user's copies. It receives copier info from the presenter through
 * `CopierInfoView`.
 */
@AndroidEntryPoint
class RalvoVoMyCopiesFragment :
    BaseFragment(), RalvoVoMEMyCopiesPresenter.CopierInfoView {

    /**
     * Set only while the sheet exists. When it is null, `bindCopierItem` has nothing to draw into.
     */
    private var balanceSheet: BottomSheetDialog? = null

    /**
     * Pushes one copier's settings into the open bottom sheet. It also writes back to the copier
     * info: it clears the balance values of unselected modes, clears fixed leverage when it is not
     * used, and sets the leverage-enabled flag.
     */
    fun bindCopierItem(item: CopierViewData) {
        // Does nothing unless the bottom sheet is showing and the item has both an update request
        // and copier info, so a bind before the sheet is built is silently dropped.
        balanceSheet?.also { dlg ->
            item.updateRequest()
                ?.copierInfo()
                ?.let { info ->
                    val request = item.updateRequest()

                    // `findViewById` on the dialog returns null for an id that is absent from the
                    // sheet's layout. Every use below is null-safe, so a missing view is skipped
                    // rather than crashing.
                    val aliasV       = dlg.findViewById<TextView>(R.id.accountAliasTextField)
                    val spotBtn      = dlg.findViewById<ViewGroup>(R.id.spotButton)
                    val spotLbl      = dlg.findViewById<TextView>(R.id.spotButtonLabel)
                    val futuresBtn   = dlg.findViewById<ViewGroup>(R.id.futuresButton)
                    val futuresLbl   = dlg.findViewById<TextView>(R.id.futuresButtonLabel)
                    val masterVV = dlg.findViewById<ViewGroup>(R.id.masterUserValueView)
                    val masterA      = dlg.findViewById<TextView>(R.id.masterAlias)
                    val masterK5      = dlg.findViewById<TextView>(R.id.masterK5LabelValue)
                    val masterUserEmptyView      = dlg.findViewById<ViewGroup>(R.id.masterUserEmptyView)
                    val pauseOnLossCb             = dlg.findViewById<AppCompatCheckBox>(R.id.isPauseEnabledCheckBox)
                    val isVirtualContainer      = dlg.findViewById<ViewGroup>(R.id.isVirtualContainer)
                    val virtualCb             = dlg.findViewById<AppCompatCheckBox>(R.id.isVirtualEnabledCheckBox)
                    val balFixedBtn  = dlg.findViewById<ViewGroup>(R.id.balanceFixedButton)
                    val balFixedLbl  = dlg.findViewById<TextView>(R.id.balanceFixedButtonLabel)
                    val balCustomPerc   = dlg.findViewById<ViewGroup>(R.id.balanceCustomPercButton)
                    val balCustomLbl   = dlg.findViewById<TextView>(R.id.balanceCustomPercButtonLabel)
                    val balMasterPerc   = dlg.findViewById<ViewGroup>(R.id.balanceMasterPercButton)
                    val balMasterLbl   = dlg.findViewById<TextView>(R.id.balanceMasterPercButtonLabel)
                    val fixedBalContainer = dlg.findViewById<ViewGroup>(R.id.fixedBalanceValueContainer)
                    val entryFiatInput           = dlg.findViewById<EditText>(R.id.fixedBalanceField)
                    val customBalV = dlg.findViewById<ViewGroup>(R.id.customBalanceValueContainer)
                    val entryCustomPercInput           = dlg.findViewById<EditText>(R.id.customBalanceField)
                    val masterBalV = dlg.findViewById<ViewGroup>(R.id.masterBalanceValueContainer)
                    val balEnabledPanel = dlg.findViewById<View>(R.id.disableBalanceToUseView)
                    val maxPosFiatInput           = dlg.findViewById<EditText>(R.id.maxOpenFiatField)
                    val maxPosInput           = dlg.findViewById<EditText>(R.id.maxOpenPositionsField)
                    val maxLossInput           = dlg.findViewById<EditText>(R.id.maxLossFiatField)
                    val maxLossPerPosInput           = dlg.findViewById<EditText>(R.id.maxLossPositionFiatField)
                    val levSection   = dlg.findViewById<ViewGroup>(R.id.leverageToUseView)
                    val levFixedBtn  = dlg.findViewById<ViewGroup>(R.id.leverageFixedButton)
                    val levFixedLbl  = dlg.findViewById<TextView>(R.id.leverageFixedButtonLabel)
                    val levMasterBtn = dlg.findViewById<ViewGroup>(R.id.leverageMasterButton)
                    val levMasterLbl = dlg.findViewById<TextView>(R.id.leverageMasterButtonLabel)
                    val levCurrentBtn = dlg.findViewById<ViewGroup>(R.id.leverageCurrentButton)
                    val levCurrentLbl = dlg.findViewById<TextView>(R.id.leverageCurrentButtonLabel)
                    val levDisabledPanel= dlg.findViewById<View>(R.id.disableLeverageToUseView)
                    val levFixedV    = dlg.findViewById<ViewGroup>(R.id.fixedLeverageValueContainer)
                    val entryLeverageFixedInput       = dlg.findViewById<EditText>(R.id.fixedLeverageField)
                    val levMasterV = dlg.findViewById<ViewGroup>(R.id.masterLeverageValueContainer)
                    val levCurrentV  = dlg.findViewById<ViewGroup>(R.id.currentLeverageValueContainer)
                    val apiKeyValueView  = dlg.findViewById<ViewGroup>(R.id.apiKeyContainerView)
                    val apiKeyEmptyView  = dlg.findViewById<ViewGroup>(R.id.masterApiContainer)
                    val keySep       = dlg.findViewById<View>(R.id.apiKeySeparatorView)
                    val keyText      = dlg.findViewById<TextView>(R.id.apiKeyText)
                    val keyInfoSpot  = dlg.findViewById<ImageView>(R.id.spotStatusImage)
                    val keyInfoFut   = dlg.findViewById<ImageView>(R.id.futuresStatusImage)
                    val deleteTv     = dlg.findViewById<TextView>(R.id.deleteApiKeysButton)
                    val saveBtn      = dlg.findViewById<Button>(R.id.saveButton)

                    // API Key
                    val apiValue = if (info.apiKey().isEmpty()) StringResources.getString(R.string.api_key_not_set) else "${info.apiKey()}..."

                    keyText?.text = apiValue

                    // Spot and futures validity are shown independently, so a key can show a tick
                    // for one and a cross for the other.
                    if (info.isSpotApiValid()) {
                        keyInfoSpot?.setImageDrawable(ContextCompat.getDrawable(hostContext(), R.drawable.green_tick))
                    } else {
                        keyInfoSpot?.setImageDrawable(ContextCompat.getDrawable(hostContext(), R.drawable.red_cross))
                    }
                    if (info.isFuturesApiValid()) {
                        keyInfoFut?.setImageDrawable(ContextCompat.getDrawable(hostContext(), R.drawable.green_tick))
                    } else {
                        keyInfoFut?.setImageDrawable(ContextCompat.getDrawable(hostContext(), R.drawable.red_cross))
                    }
                    // Deleting is offered only when a key exists.
                    if (info.apiKey().isNotEmpty()) {
                        deleteTv?.visibility = View.VISIBLE
                    } else {
                        deleteTv?.visibility = View.GONE
                    }
                    // Every bind re-enables the save button and restores its active style,
                    // whatever state it was in before.
                    saveBtn?.apply {
                        isClickable = true
                        background = ContextCompat.getDrawable(hostContext(), R.drawable.rounded_positive_button)
                        setTextColor(FormatUtils.resolveThemeColor(hostContext(), R.attr.textPrimaryColor))
                    }

                    // Master User Selection
                    val masterUserItem = item.updateRequest()?.userItem()
                    // With no master user chosen, the empty placeholder is shown in place of the
                    // alias row.
                    masterUserItem?.also {
                        masterVV?.visibility = View.VISIBLE
                        masterUserEmptyView?.visibility = View.GONE
                        masterA?.text = it.account().alias()
                        masterK5?.text = it.account().k5LabelValue()
                    } ?: run {
                        masterVV?.visibility = View.GONE
                        masterUserEmptyView?.visibility = View.VISIBLE
                    }

                    // Pause
                    pauseOnLossCb?.isChecked = info.isPauseEnabled()

                    // Spot vs Futures
                    if (info.isSpotSelected()) {
                        // In each segmented control, the selected segment gets a rounded
                        // background and primary text. The others get a null background and
                        // secondary text. The left, center and right drawables match each
                        // segment's position.
                        spotBtn?.background = ContextCompat.getDrawable(hostContext(), R.drawable.rounded_selected_left_section_button_2)
                        spotLbl?.setTextColor(FormatUtils.resolveThemeColor(hostContext(), R.attr.textPrimaryColor))
                        futuresBtn?.background = null
                        futuresLbl?.setTextColor(FormatUtils.resolveThemeColor(hostContext(), R.attr.textSecondaryColor))
                    } else {
                        spotBtn?.background = null
                        spotLbl?.setTextColor(FormatUtils.resolveThemeColor(hostContext(), R.attr.textSecondaryColor))
                        futuresBtn?.background = ContextCompat.getDrawable(hostContext(), R.drawable.rounded_selected_right_section_button_2)
                        futuresLbl?.setTextColor(FormatUtils.resolveThemeColor(hostContext(), R.attr.textPrimaryColor))
                    }

                    // Virtual mode: toggle disabling overlays and API key containers
                    virtualCb?.isChecked = info.isVirtualEnabled()
                    // In virtual mode the disable overlays cover the balance and leverage choices.
                    // The API key views become INVISIBLE, not GONE, so they still take up their
                    // layout space and the sheet does not jump.
                    if (info.isVirtualEnabled()) {
                        balEnabledPanel?.visibility = View.VISIBLE
                        levDisabledPanel?.visibility = View.VISIBLE
                        // The separator follows the key containers, so no stray line is left above
                        // the hidden area.
                        apiKeyValueView?.visibility = View.INVISIBLE
                        apiKeyEmptyView?.visibility = View.INVISIBLE
                        keySep?.visibility = View.INVISIBLE // separator off
                    } else {
                        balEnabledPanel?.visibility = View.GONE
                        levDisabledPanel?.visibility = View.GONE
                        apiKeyValueView?.visibility = View.VISIBLE
                        apiKeyEmptyView?.visibility = View.VISIBLE
                        keySep?.visibility = View.VISIBLE  // separator on
                    }

                    // Balance Mode
                    when (request?.balanceType()) {
                        CTMECopierBalanceType.FIXED -> {
                            balFixedBtn?.background = ContextCompat.getDrawable(hostContext(), R.drawable.rounded_selected_left_section_button_2)
                            balFixedLbl?.setTextColor(FormatUtils.resolveThemeColor(hostContext(), R.attr.textPrimaryColor))
                            balCustomPerc?.background = null
                            balCustomLbl?.setTextColor(FormatUtils.resolveThemeColor(hostContext(), R.attr.textSecondaryColor))
                            balMasterPerc?.background = null
                            balMasterLbl?.setTextColor(FormatUtils.resolveThemeColor(hostContext(), R.attr.textSecondaryColor))
                            fixedBalContainer?.visibility = View.VISIBLE
                            customBalV?.visibility = View.GONE
                            masterBalV?.visibility = View.GONE
                            // Choosing FIXED zeroes the custom percentage in the model, so only
                            // the active mode's value is kept. Switching back to CUSTOM will show
                            // 0, not the earlier percentage.
                            info.setCustomBalance(0.0)
                            entryFiatInput?.setText(FormatUtils.formatPlainValue(info.fixedBalance()))
                        }
                        CTMECopierBalanceType.CUSTOM -> {
                            balFixedBtn?.background = null
                            balFixedLbl?.setTextColor(FormatUtils.resolveThemeColor(hostContext(), R.attr.textSecondaryColor))
                            balCustomPerc?.background = ContextCompat.getDrawable(hostContext(), R.drawable.rounded_selected_center_section_button_2)
                            balCustomLbl?.setTextColor(FormatUtils.resolveThemeColor(hostContext(), R.attr.textPrimaryColor))
                            balMasterPerc?.background = null
                            balMasterLbl?.setTextColor(FormatUtils.resolveThemeColor(hostContext(), R.attr.textSecondaryColor))
                            fixedBalContainer?.visibility = View.GONE
                            customBalV?.visibility = View.VISIBLE
                            masterBalV?.visibility = View.GONE
                            // Mirror of FIXED: the fixed amount is cleared before the custom
                            // percentage is shown.
                            info.setFixedBalance(0.0)
                            entryCustomPercInput?.setText(FormatUtils.formatPlainValue(info.customBalance()))
                        }
                        CTMECopierBalanceType.MASTER_PERC -> {
                            balFixedBtn?.background = null
                            balFixedLbl?.setTextColor(FormatUtils.resolveThemeColor(hostContext(), R.attr.textSecondaryColor))
                            balCustomPerc?.background = null
                            balCustomLbl?.setTextColor(FormatUtils.resolveThemeColor(hostContext(), R.attr.textSecondaryColor))
                            balMasterPerc?.background = ContextCompat.getDrawable(hostContext(), R.drawable.rounded_selected_right_section_button_2)
                            balMasterLbl?.setTextColor(FormatUtils.resolveThemeColor(hostContext(), R.attr.textPrimaryColor))
                            fixedBalContainer?.visibility = View.GONE
                            customBalV?.visibility = View.GONE
                            masterBalV?.visibility = View.VISIBLE

                            // The master-percentage mode has no field of its own, so both other
                            // balance values are cleared and no text is set.
                            info.setCustomBalance(0.0)
                            info.setFixedBalance(0.0)
                        }
                        else -> {}
                    }

                    // Fiat & Positions
                    maxPosFiatInput?.setText(FormatUtils.formatPlainValue(info.maxOpenFiat()))
                    // The position count is formatted as an integer, unlike the fiat limits around
                    // it.
                    maxPosInput?.setText(FormatUtils.formatIntegerPlain(info.maxOpenPositions()))
                    maxLossInput?.setText(FormatUtils.formatPlainValue(info.maxLossFiat()))
                    maxLossPerPosInput?.setText(FormatUtils.formatPlainValue(info.maxLossPositionFiat()))

                    // Leverage
                    when (request?.leverageType()) {
                        CTMECopierLeverageType.FIXED -> {
                            levFixedBtn?.background = ContextCompat.getDrawable(hostContext(), R.drawable.rounded_selected_left_section_button_2)
                            levFixedLbl?.setTextColor(FormatUtils.resolveThemeColor(hostContext(), R.attr.textPrimaryColor))
                            levMasterBtn?.background = null
                            levMasterLbl?.setTextColor(FormatUtils.resolveThemeColor(hostContext(), R.attr.textSecondaryColor))
                            levCurrentBtn?.background = null
                            levCurrentLbl?.setTextColor(FormatUtils.resolveThemeColor(hostContext(), R.attr.textSecondaryColor))
                            levFixedV?.visibility = View.VISIBLE
                            levMasterV?.visibility = View.GONE
                            levCurrentV?.visibility = View.GONE
                            entryLeverageFixedInput?.setText(FormatUtils.formatPlainValue(info.fixedLeverage()))
                            info.setLeverageEnabled(true)
                        }
                        CTMECopierLeverageType.MASTER -> {
                            levFixedBtn?.background = null
                            levFixedLbl?.setTextColor(FormatUtils.resolveThemeColor(hostContext(), R.attr.textSecondaryColor))

                            // The MASTER segment is the middle segment when the CURRENT button is
                            // visible, and the last one otherwise, so it picks the center or
                            // right-rounded shape. This method never changes that button's
                            // visibility, so the shape follows whatever visibility it already has.
                            if (levCurrentBtn?.visibility == View.VISIBLE) {
                                levMasterBtn?.background = ContextCompat.getDrawable(hostContext(), R.drawable.rounded_selected_center_section_button_2)
                            } else {
                                levMasterBtn?.background = ContextCompat.getDrawable(hostContext(), R.drawable.rounded_selected_right_section_button_2)
                            }

                            levMasterLbl?.setTextColor(FormatUtils.resolveThemeColor(hostContext(), R.attr.textPrimaryColor))
                            levCurrentBtn?.background = null
                            levCurrentLbl?.setTextColor(FormatUtils.resolveThemeColor(hostContext(), R.attr.textSecondaryColor))
                            levFixedV?.visibility = View.GONE
                            levMasterV?.visibility = View.VISIBLE
                            levCurrentV?.visibility= View.GONE

                            // Fixed leverage is cleared whenever a non-fixed type is chosen, so a
                            // later switch to FIXED starts at 0.
                            info.setFixedLeverage(0.0)
                            info.setLeverageEnabled(true)
                        }
                        CTMECopierLeverageType.CURRENT -> {
                            levFixedBtn?.background = null
                            levFixedLbl?.setTextColor(FormatUtils.resolveThemeColor(hostContext(), R.attr.textSecondaryColor))
                            levMasterBtn?.background = null
                            levMasterLbl?.setTextColor(FormatUtils.resolveThemeColor(hostContext(), R.attr.textSecondaryColor))
                            levCurrentBtn?.background = ContextCompat.getDrawable(hostContext(), R.drawable.rounded_selected_right_section_button_2)
                            levCurrentLbl?.setTextColor(FormatUtils.resolveThemeColor(hostContext(), R.attr.textPrimaryColor))
                            levFixedV?.visibility = View.GONE
                            levMasterV?.visibility = View.GONE
                            levCurrentV?.visibility= View.VISIBLE

                            info.setFixedLeverage(0.0)
                            // CURRENT is the only leverage type that turns leverage off.
                            info.setLeverageEnabled(false)
                        }
                        else -> {}
                    }

                    // This must run after the leverage `when`, which sets the flag for FIXED,
                    // MASTER and CURRENT. With CURRENT the whole leverage section is hidden. With
                    // a null or other type the flag keeps its earlier value.
                    if (info.isLeverageEnabled()) {
                        levSection?.visibility = View.VISIBLE
                    } else {
                        levSection?.visibility = View.GONE
                    }
                }
        }
    }

}
