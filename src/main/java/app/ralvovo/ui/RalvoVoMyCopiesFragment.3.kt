package app.ralvovo.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.ralvovo.presentation.presenter.RalvoVoMEMyCopiesPresenter
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAPIPermissionsItem
import app.security.DecimalDigitsFilter
import app.util.FormatUtils
import app.util.StringResources
import dagger.hilt.android.AndroidEntryPoint
import model.CopierViewData

/**
 * Fragment that acts as the presenter's copier view. It builds the configure-copier bottom sheet
 * and fills in the API credentials check inside apiCheckDialog.
 */
@AndroidEntryPoint
class RalvoVoMyCopiesFragment : BaseFragment(),
    RalvoVoMEMyCopiesPresenter.CopierInfoView {

    private var balanceSheet: BottomSheetDialog? = null
    private var apiCheckDialog: BottomSheetDialog? = null
    /**
     * Holds every configure sheet this fragment has shown. Each call to showConfigureSheet adds
     * its own dialog here, while balanceSheet keeps only the latest one.
     */
    private var openDialogs = ArrayList<BottomSheetDialog>()

    /**
     * All views are looked up in apiCheckDialog. If it is null, every lookup is null and the safe
     * calls skip all view updates, though rows are still inflated for each permission.
     */
    override fun showCredentialsStatus(item: CopierViewData) {
        val permissions: KTAPIPermissionsItem = item.apiPermissions

        val apiStatusContainer = apiCheckDialog?.findViewById<ViewGroup>(R.id.apiStatusContainer)
        val apiStatusDetailContainer = apiCheckDialog?.findViewById<ViewGroup>(R.id.apiStatusDetailContainer)
        val apiKeyGeneralStatus = apiCheckDialog?.findViewById<TextView>(R.id.apiKeyGeneralStatus)
        val apiKeyGeneralStatusImage = apiCheckDialog?.findViewById<ImageView>(R.id.apiKeyGeneralStatusImage)
        val apiErrorContainer = apiCheckDialog?.findViewById<View>(R.id.apiErrorContainer)
        val apiPermissionsContainer = apiCheckDialog?.findViewById<View>(R.id.apiPermissionsContainer)
        val apiPermissionsValuesContainer = apiCheckDialog?.findViewById<ViewGroup>(R.id.apiPermissionsValuesContainer)
        val apiErrorMessage = apiCheckDialog?.findViewById<TextView>(R.id.apiErrorMessage)
        val saveButton = apiCheckDialog?.findViewById<TextView>(R.id.saveButton)

        // Invalid keys show the error message and hide the permission list. Rows left from an
        // earlier valid check stay in the hidden container.
        if (permissions.isInvalid()) {
            apiErrorContainer?.visibility = View.VISIBLE
            apiPermissionsContainer?.visibility = View.GONE
            apiKeyGeneralStatus?.text = StringResources.getString(R.string.not_valid_api_keys)
            apiKeyGeneralStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.red_cross))
            apiErrorMessage?.text = permissions.errorMessage
        } else {
            apiErrorContainer?.visibility = View.GONE
            apiPermissionsContainer?.visibility = View.VISIBLE
            // Clears rows from an earlier call so that repeated checks do not stack duplicate
            // permission rows.
            apiPermissionsValuesContainer?.removeAllViews()

            // The overall status is valid when at least one of EXCHANGE or FUTURES is granted. For
            // example, a key with only FUTURES shows the green tick, and a key with neither shows
            // the red cross.
            if (!permissions.hasPermission("EXCHANGE") && !permissions.hasPermission("FUTURES")) {
                apiKeyGeneralStatus?.text = StringResources.getString(R.string.not_valid_permissions)
                apiKeyGeneralStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.red_cross))
            } else {
                apiKeyGeneralStatus?.text = StringResources.getString(R.string.valid_api_keys)
                apiKeyGeneralStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.green_tick))
            }
            for (p in permissions.permissionList()) {
                val inflater = requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // Inflating with a null parent means the row root's layout_* attributes are
                // ignored, and addView gives it the container's default layout params.
                val v = inflater.inflate(R.layout.sc_check_credentials_permission_view, null)
                val apiPermissionStatusImage = v?.findViewById<ImageView>(R.id.apiPermissionStatusImage)
                val apiPermissionValue = v?.findViewById<TextView>(R.id.apiPermissionValue)

                // Each row shows its own tick or cross, independent of the overall status chosen
                // above.
                if (permissions.isGranted(p)) {
                    apiPermissionStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.green_tick))
                } else {
                    apiPermissionStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.red_cross))
                }
                apiPermissionValue?.text = permissions.permissionLabel(p)
                apiPermissionsValuesContainer?.addView(v)
            }
        }

        // These are made visible in both branches, so the status area appears whether or not the
        // keys are valid.
        apiStatusContainer?.visibility = View.VISIBLE
        apiStatusDetailContainer?.visibility = View.VISIBLE
        apiKeyGeneralStatus?.visibility = View.VISIBLE
        apiKeyGeneralStatusImage?.visibility = View.VISIBLE
        // The save button is disabled after a credentials check. Clickability is turned off and it
        // is also drawn greyed, with a disabled text colour.
        saveButton?.isClickable = false
        saveButton?.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_greyed_button)
        saveButton?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.disabledButtonTextColor))
    }

    override fun showConfigureSheet(item: CopierViewData) {
        // Without an update request, no sheet is built or shown.
        val copierUpdateRequest = item.updateRequest ?: return
        val copierInfo = copierUpdateRequest.copierInfo()

        // A new dialog is created on every call. The previous one is not dismissed here and stays
        // in openDialogs.
        balanceSheet = BottomSheetDialog(requireContext(), R.style.ModalBottomSheetDialog)
        // Both layouts are read with the same ids. An id missing from one layout yields null, and
        // every step that uses it is skipped.
        if (item.useSmLayout) {
            balanceSheet?.setContentView(R.layout.ctme_configure_copier_sm_view)
        } else {
            balanceSheet?.setContentView(R.layout.ctme_configure_copier_view)
        }

        // Listeners are set before show(), so the expand on show also runs for the first display.
        balanceSheet?.setOnDismissListener {
            onSheetDismissed(it)
        }

        balanceSheet?.setOnShowListener {
            expandBottomSheet(it)
        }

        // balanceSheet was assigned just above, so this cast cannot fail here.
        val behavior: BottomSheetBehavior<FrameLayout> = (balanceSheet as BottomSheetDialog).behavior
        behavior.addBottomSheetCallback(SheetCallback(behavior))

        val userImage = balanceSheet?.findViewById<ImageView>(R.id.accountImage)
        val titleLabel = balanceSheet?.findViewById<TextView>(R.id.titleLabel)
        val accountAliasTextField = balanceSheet?.findViewById<TextView>(R.id.accountAliasTextField)
        val closeButton = balanceSheet?.findViewById<ImageView>(R.id.closeButton)
        val searchContainer = balanceSheet?.findViewById<ViewGroup>(R.id.searchContainer)
        val pauseContainer = balanceSheet?.findViewById<ViewGroup>(R.id.pauseContainer)
        val pauseCheckBox = balanceSheet?.findViewById<AppCompatCheckBox>(R.id.isPauseEnabledCheckBox)
        val isVirtualContainer = balanceSheet?.findViewById<ViewGroup>(R.id.isVirtualContainer)
        val isVirtualEnabledCheckBox = balanceSheet?.findViewById<AppCompatCheckBox>(R.id.isVirtualEnabledCheckBox)
        val isVirtualEnabledImage = balanceSheet?.findViewById<ImageView>(R.id.isVirtualEnabledImage)
        val setApiKeysButton = balanceSheet?.findViewById<TextView>(R.id.setApiKeysButton)
        val resetUserButton = balanceSheet?.findViewById<TextView>(R.id.resetUserButton)
        val deleteUserButton = balanceSheet?.findViewById<TextView>(R.id.deleteUserButton)
        val deleteApiKeysButton = balanceSheet?.findViewById<TextView>(R.id.deleteApiKeysButton)
        val cancelButton = balanceSheet?.findViewById<Button>(R.id.cancelButton)
        val saveButton = balanceSheet?.findViewById<Button>(R.id.saveButton)
        val tradingModeContainer = balanceSheet?.findViewById<ViewGroup>(R.id.tradingModeContainer)
        val spotButton = balanceSheet?.findViewById<ViewGroup>(R.id.spotButton)
        val futuresButton = balanceSheet?.findViewById<ViewGroup>(R.id.futuresButton)
        val selectedTradingModeView = balanceSheet?.findViewById<ViewGroup>(R.id.selectedTradingModeView)
        val selectedTradingMode = balanceSheet?.findViewById<TextView>(R.id.selectedTradingMode)

        /* -- Balance Management -- */
        val balanceFixedButton = balanceSheet?.findViewById<ViewGroup>(R.id.balanceFixedButton)
        val balanceCustomPercButton = balanceSheet?.findViewById<ViewGroup>(R.id.balanceCustomPercButton)
        val balanceMasterPercButton = balanceSheet?.findViewById<ViewGroup>(R.id.balanceMasterPercButton)

        val fixedBalanceValueContainer = balanceSheet?.findViewById<ViewGroup>(R.id.fixedBalanceValueContainer)
        val fixedBalanceField = balanceSheet?.findViewById<EditText>(R.id.fixedBalanceField)

        val customBalanceValueContainer = balanceSheet?.findViewById<ViewGroup>(R.id.customBalanceValueContainer)
        val customBalanceField = balanceSheet?.findViewById<EditText>(R.id.customBalanceField)

        val masterBalanceValueContainer = balanceSheet?.findViewById<ViewGroup>(R.id.masterBalanceValueContainer)

        val maxOpenFiatField = balanceSheet?.findViewById<EditText>(R.id.maxOpenFiatField)
        val maxOpenPositionsField = balanceSheet?.findViewById<EditText>(R.id.maxOpenPositionsField)
        val maxLossFiatField = balanceSheet?.findViewById<EditText>(R.id.maxLossFiatField)
        val maxLossPositionFiatField = balanceSheet?.findViewById<EditText>(R.id.maxLossPositionFiatField)

        /* -- Leverage Management -- */
        val leverageFixedButton = balanceSheet?.findViewById<ViewGroup>(R.id.leverageFixedButton)
        val leverageMasterButton = balanceSheet?.findViewById<ViewGroup>(R.id.leverageMasterButton)
        val leverageCurrentButton = balanceSheet?.findViewById<ViewGroup>(R.id.leverageCurrentButton)

        val fixedLeverageField = balanceSheet?.findViewById<EditText>(R.id.fixedLeverageField)

        // The current-leverage option is always hidden in this sheet, even though a click handler
        // is attached to it below.
        leverageCurrentButton?.visibility = View.GONE

        val cancelUnfilledView = balanceSheet?.findViewById<ViewGroup>(R.id.cancelUnfilledView)
        val cancelUnfilledCheckBox = balanceSheet?.findViewById<AppCompatCheckBox>(R.id.cancelUnfilledCheckBox)
        val copyOnFillView = balanceSheet?.findViewById<ViewGroup>(R.id.copyOnFillView)
        val copyOnFillCheckBox = balanceSheet?.findViewById<AppCompatCheckBox>(R.id.copyOnFillCheckBox)

        // Set strings
        titleLabel?.text = StringResources.getString(R.string.configure_copier_account)
        deleteUserButton?.text = StringResources.getString(R.string.delete)

        // Set user field
        bindCopierItem(item)

        // Set alias value
        accountAliasTextField?.text = copierInfo.alias()
        // The watcher is attached after the alias is filled in, so the prefilled text does not
        // reach AccountAliasWatcher.
        accountAliasTextField?.addTextChangedListener(AccountAliasWatcher(copierInfo, accountAliasTextField, copierUpdateRequest, saveButton))

        // set Search Container
        searchContainer?.setOnClickListener {
            onRetryLoadClicked(it)
        }

        spotButton?.setOnClickListener {
            onEnableSpotFuturesClicked(copierInfo, copierUpdateRequest, saveButton, item, it)
        }

        futuresButton?.setOnClickListener {
            onDisableSpotFuturesClicked(copierInfo, copierUpdateRequest, saveButton, item, it)
        }

        // For an existing copier, the trading mode is shown read-only and pause can be set. For a
        // new copier, a mode must be picked and the virtual option is offered.
        if (copierInfo.isExisting()) {
            searchContainer?.visibility = View.GONE
            resetUserButton?.visibility = View.VISIBLE
            deleteUserButton?.visibility = View.VISIBLE

            pauseContainer?.visibility = View.VISIBLE
            tradingModeContainer?.visibility = View.GONE
            selectedTradingModeView?.visibility = View.VISIBLE
            val userTradingMode = FormatUtils.getMarketTypeLabel(copierInfo.tradingMode(), false)
            selectedTradingMode?.text = userTradingMode

            // An existing virtual copier shows a fixed marker instead of the checkbox. An existing
            // non-virtual copier hides the virtual option entirely.
            if (copierInfo.isVirtual()) {
                isVirtualContainer?.isClickable = false
                isVirtualEnabledCheckBox?.visibility = View.GONE
                isVirtualEnabledImage?.visibility = View.VISIBLE
            } else {
                isVirtualContainer?.visibility = View.GONE
            }
        } else {
            searchContainer?.visibility = View.VISIBLE
            resetUserButton?.visibility = View.GONE
            deleteUserButton?.visibility = View.GONE

            pauseContainer?.visibility = View.GONE
            tradingModeContainer?.visibility = View.VISIBLE
            selectedTradingModeView?.visibility = View.GONE
            isVirtualContainer?.visibility = View.VISIBLE
        }

        // set pause checkbox
        pauseContainer?.setOnClickListener { performCheckClick(pauseCheckBox, it) }
        // Changes from both a direct tap and the container tap end up in onPauseCheckedChanged.
        pauseCheckBox?.setOnCheckedChangeListener { button, isChecked ->
            onPauseCheckedChanged(copierInfo, copierUpdateRequest, item, saveButton, button, isChecked)
        }

        // Set virtual check box
        isVirtualContainer?.setOnClickListener { clickCheckBox(isVirtualEnabledCheckBox, it) }
        isVirtualEnabledCheckBox?.setOnCheckedChangeListener { button, isChecked ->
            onCopyToggled(isVirtualEnabledCheckBox, copierInfo, copierUpdateRequest, item, saveButton, button, isChecked)
        }

        // Balance Fixed
        balanceFixedButton?.setOnClickListener {
            onBalanceFixedSelected(copierUpdateRequest, item, it)
        }
        // Balance Custom (perc)
        balanceCustomPercButton?.setOnClickListener {
            onBalancePercSelected(copierUpdateRequest, item, it)
        }
        // Balance Master (master perc)
        balanceMasterPercButton?.setOnClickListener {
            onBalanceMasterSelected(copierUpdateRequest, item, it)
        }
        // Fixed Balance field
        fixedBalanceField?.addTextChangedListener(FixedBalanceWatcher(fixedBalanceField, copierUpdateRequest, copierInfo, saveButton))
        // Assigning filters replaces any set by the layout, including an XML maxLength.
        fixedBalanceField?.filters = arrayOf(DecimalDigitsFilter(4, 0))
        // Custom Balance field
        customBalanceField?.addTextChangedListener(CustomBalanceWatcher(customBalanceField, copierUpdateRequest, copierInfo, saveButton))
        // This field uses different DecimalDigitsFilter arguments from the fixed-amount fields
        // above.
        customBalanceField?.filters = arrayOf(DecimalDigitsFilter(3, 1))
        // Max open positions FIAT field
        maxOpenFiatField?.addTextChangedListener(MaxOpenFiatWatcher(maxOpenFiatField, copierUpdateRequest, copierInfo, saveButton))
        maxOpenFiatField?.filters = arrayOf(DecimalDigitsFilter(4, 0))
        // Max open positions field
        maxOpenPositionsField?.addTextChangedListener(MaxOpenPositionsWatcher(maxOpenPositionsField, copierUpdateRequest, copierInfo, saveButton))
        maxOpenPositionsField?.filters = arrayOf(DecimalDigitsFilter(4, 0))
        // Max loss FIAT field
        maxLossFiatField?.addTextChangedListener(MaxLossFiatWatcher(maxLossFiatField, copierUpdateRequest, copierInfo, saveButton))
        maxLossFiatField?.filters = arrayOf(DecimalDigitsFilter(4, 0))
        // Max loss per position field
        maxLossPositionFiatField?.setOnFocusChangeListener { view, hasFocus -> onEditFocusChanged(maxLossPositionFiatField, view, hasFocus) }
        maxLossPositionFiatField?.addTextChangedListener(MaxLossPositionFiatWatcher(maxLossPositionFiatField, copierUpdateRequest, copierInfo, saveButton))
        maxLossPositionFiatField?.filters = arrayOf(DecimalDigitsFilter(4, 0))

        // Leverage Fixed
        leverageFixedButton?.setOnClickListener {
            onLeverageFixedSelected(copierUpdateRequest, item, it)
        }
        // Leverage Master
        leverageMasterButton?.setOnClickListener {
            onLeverageMasterSelected(copierUpdateRequest, item, it)
        }
        // Leverage Current
        leverageCurrentButton?.setOnClickListener {
            onLeverageCurrentSelected(copierUpdateRequest, item, it)
        }
        // Leverage Fixed Field
        fixedLeverageField?.addTextChangedListener(FixedLeverageWatcher(fixedLeverageField, copierInfo, copierUpdateRequest, saveButton))
        fixedLeverageField?.filters = arrayOf(DecimalDigitsFilter(3, 2))

        // The checkboxes are prefilled from copierInfo. Their handlers are click listeners, so
        // setting isChecked here does not call them.
        cancelUnfilledCheckBox?.isChecked = copierInfo.cancelUnfilled()
        copyOnFillCheckBox?.isChecked = copierInfo.copyOnFill()

        cancelUnfilledCheckBox?.setOnClickListener {
            onCancelUnfilledClick(copierInfo, cancelUnfilledCheckBox, copierUpdateRequest, saveButton, it)
        }
        copyOnFillCheckBox?.setOnClickListener {
            onCopyOnFillClick(copierInfo, copyOnFillCheckBox, copierUpdateRequest, saveButton, it)
        }
        // Tapping the surrounding row goes through the toggle helpers instead of the checkbox's
        // own click listener.
        cancelUnfilledView?.setOnClickListener { toggleCancelUnfilled(cancelUnfilledCheckBox, it) }
        copyOnFillView?.setOnClickListener { toggleCopyOnFill(copyOnFillCheckBox, it) }

        // Buttons
        closeButton?.setOnClickListener { closeDialog(it) }
        resetUserButton?.setOnClickListener { onResetUserClicked(it) }
        deleteUserButton?.setOnClickListener { deleteUser(it) }
        deleteApiKeysButton?.setOnClickListener { deleteApiKeys(it) }
        cancelButton?.setOnClickListener { cancelDialog(it) }
        setApiKeysButton?.setOnClickListener { onSetApiKeysClicked(it) }
        saveButton?.setOnClickListener { onStopClicked(it) }

        // This must come after setOnClickListener, because setting a click listener makes a view
        // clickable again. In the reverse order, the save button would start out enabled.
        saveButton?.isClickable = false
        saveButton?.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_greyed_button)
        saveButton?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.disabledButtonTextColor))

        // Show sheet
        balanceSheet?.setCancelable(false)
        balanceSheet?.show()
        // Recorded only after show(). The !! cannot fail because balanceSheet was assigned at the
        // start of this method.
        openDialogs.add(balanceSheet!!)
    }

}
