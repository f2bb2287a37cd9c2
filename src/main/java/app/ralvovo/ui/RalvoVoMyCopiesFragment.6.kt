package app.ralvovo.ui

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.ralvovo.model.CopierViewData
import app.util.FormatUtils
import app.util.LoadingOverlay
import app.util.StringResources
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.databinding.FragmentRalvoVoMeMyCopiesBinding
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMECopierInfoItem
import com.zalvelio.forbittrex.modules.ralvovo.presentation.presenter.RalvoVoMEMyCopiesPresenter
import dagger.hilt.android.AndroidEntryPoint

// Builds and shows the search-user, copier-options and reset-confirm bottom sheets, hides
// and dismisses them, and wires the refresh and add-copier listeners. These members are
// declared elsewhere in the class and are used here:
// private val presenter: RalvoVoMEMyCopiesPresenter?
// private fun onAddCopierClicked(fragment: RalvoVoMyCopiesFragment, view: View)
// private fun onSwipeRefresh(fragment: RalvoVoMyCopiesFragment)
// private fun onEditorActionSubmit(callback: () -> Unit, view: TextView, actionId: Int, event: KeyEvent?): Boolean
// private fun onSheetDismissedPopThird(fragment: RalvoVoMyCopiesFragment, di: DialogInterface)
// private fun onDismissAction(fragment: RalvoVoMyCopiesFragment, view: View)
// private fun onDismissAction2(fragment: RalvoVoMyCopiesFragment, view: View)
// private fun onItemDetailClicked(fragment: RalvoVoMyCopiesFragment, item: CopierViewData, view: View)
// private fun onSheetDismissedRemoveSelf(fragment: RalvoVoMyCopiesFragment, sheet: BottomSheetDialog, di: DialogInterface)
// private fun onInfoItemEditClicked(fragment: RalvoVoMyCopiesFragment, infoItem: CTMECopierInfoItem, view: View)
// private fun onDismissAction3(fragment: RalvoVoMyCopiesFragment, view: View)
// private fun onSetPausedClicked(fragment: RalvoVoMyCopiesFragment, infoItem: CTMECopierInfoItem, view: View)
// private fun onRemoveCopierClicked(fragment: RalvoVoMyCopiesFragment, infoItem: CTMECopierInfoItem, view: View)
// private fun onSettingsClicked(fragment: RalvoVoMyCopiesFragment, infoItem: CTMECopierInfoItem, view: View)
// private fun onInfoItemEditAction(fragment: RalvoVoMyCopiesFragment, infoItem: CTMECopierInfoItem, view: View)
// private fun onToggleCopyClicked(fragment: RalvoVoMyCopiesFragment, infoItem: CTMECopierInfoItem, view: View)
// private fun onAllocateClicked(fragment: RalvoVoMyCopiesFragment, infoItem: CTMECopierInfoItem, view: View)
// private fun onLimitClicked(fragment: RalvoVoMyCopiesFragment, infoItem: CTMECopierInfoItem, view: View)
// private fun onRiskClicked(fragment: RalvoVoMyCopiesFragment, infoItem: CTMECopierInfoItem, view: View)
// private fun onCopyModeClicked(fragment: RalvoVoMyCopiesFragment, infoItem: CTMECopierInfoItem, view: View)
// private fun onLeverageClicked(fragment: RalvoVoMyCopiesFragment, infoItem: CTMECopierInfoItem, view: View)
// private fun onAutoCloseClicked(fragment: RalvoVoMyCopiesFragment, infoItem: CTMECopierInfoItem, view: View)
// private fun onShowWalletClicked(fragment: RalvoVoMyCopiesFragment, infoItem: CTMECopierInfoItem, view: View)
// private fun onPositionsClicked(fragment: RalvoVoMyCopiesFragment, infoItem: CTMECopierInfoItem, view: View)
// private fun onTradeClicked(fragment: RalvoVoMyCopiesFragment, infoItem: CTMECopierInfoItem, view: View)
// private fun onSheetMDismissed(fragment: RalvoVoMyCopiesFragment, di: DialogInterface)
// private fun onCancelClicked(fragment: RalvoVoMyCopiesFragment, view: View)
// private fun onPriceSubmitted(fragment: RalvoVoMyCopiesFragment, text: EditText?, view: View)
// private fun onEditorAction(text: EditText?, fragment: RalvoVoMyCopiesFragment, view: TextView, actionId: Int, event: KeyEvent?): Boolean
// private fun clearEditor(text: EditText?, view: View)
// private fun onFuturesTabSelected(spotButton: View?, spotButtonLabel: TextView?, fragment: RalvoVoMyCopiesFragment, futuresButton: View?, futuresButtonLabel: TextView?, viewData: CopierViewData, view: View)
@AndroidEntryPoint
class RalvoVoMyCopiesFragment : BaseFragment(), RalvoVoMEMyCopiesPresenter.CopierInfoView {

    private lateinit var binding: FragmentRalvoVoMeMyCopiesBinding
    private var copiersSheet: BottomSheetDialog? = null
    private var searchUserSheet: BottomSheetDialog? = null
    /**
     * Stack of the bottom sheets this fragment has shown, in show order, so last() is the topmost
     * one. Each sheet is added only after show().
     */
    private val openDialogs = arrayListOf<BottomSheetDialog>()


    /**
     * Only the loading overlay is hidden here, and the sheets in openDialogs stay open.
     */
    override fun dismissDialogs() {
        LoadingOverlay.hide(binding.loadingView.containerView)
    }

    /**
     * Builds a fresh search-user sheet each time. It keeps that sheet in searchUserSheet and
     * pushes it onto openDialogs after showing it.
     */
    override fun showSearchUser(viewData: CopierViewData) {
        val dialog = BottomSheetDialog(requireFragmentContext(), R.style.ModalBottomSheetDialog)
        searchUserSheet = dialog
        dialog.setContentView(R.layout.ctme_search_user_view)
        // The dismiss listener is attached before show(), so it also covers dismissals that happen
        // right after the sheet appears.
        dialog.setOnDismissListener { di -> onSheetMDismissed(this, di) }
        val titleLabel = dialog.findViewById<TextView>(R.id.titleLabel)
        val auxButton = dialog.findViewById<ImageView>(R.id.auxButton)
        val closeButton = dialog.findViewById<ImageView>(R.id.closeButton)
        val searchContainer = dialog.findViewById<ViewGroup>(R.id.searchContainer)
        val searchFilter = dialog.findViewById<EditText>(R.id.searchFilter)
        val searchButton = dialog.findViewById<ViewGroup>(R.id.searchButton)
        val clearIcon = dialog.findViewById<ImageView>(R.id.clearIcon)
        val userContainerView = dialog.findViewById<View>(R.id.userContainerView)
        val spotButton = dialog.findViewById<View>(R.id.spotButton)
        val spotButtonLabel = dialog.findViewById<TextView>(R.id.spotButtonLabel)
        val futuresButton = dialog.findViewById<View>(R.id.futuresButton)
        val futuresButtonLabel = dialog.findViewById<TextView>(R.id.futuresButtonLabel)
        val notFoundContainerView = dialog.findViewById<View>(R.id.notFoundContainerView)
        val notFoundText = dialog.findViewById<TextView>(R.id.notFoundText)
        closeButton?.setOnClickListener { v -> onCancelClicked(this, v) }
        searchButton?.setOnClickListener { v -> onPriceSubmitted(this, searchFilter, v) }
        searchFilter?.setOnEditorActionListener { v, actionId, event ->
            onEditorAction(searchFilter, this, v, actionId, event)
        }
        clearIcon?.setOnClickListener { v -> clearEditor(searchFilter, v) }
        titleLabel?.text = StringResources.getString(R.string.search_master_user)
        notFoundText?.text = StringResources.getString(R.string.user_not_found)
        // Each call builds a new dialog, so the search box is visible unless this flag hides it.
        if (!viewData.isSearchVisible) {
            searchContainer?.visibility = View.GONE
        }
        // Exactly one of the two tabs gets the selected drawable and primary text colour, and the
        // other gets no background and secondary colour. The tab click listeners below receive the
        // same views and viewData.
        if (viewData.isSpotSelected) {
            spotButton?.background = ContextCompat.getDrawable(
                requireFragmentContext(),
                R.drawable.rounded_selected_left_section_button_2
            )
            spotButtonLabel?.setTextColor(
                FormatUtils.resolveThemeColor(requireFragmentContext(), R.attr.textPrimaryColor)
            )
            futuresButton?.background = null
            futuresButtonLabel?.setTextColor(
                FormatUtils.resolveThemeColor(requireFragmentContext(), R.attr.textSecondaryColor)
            )
        } else {
            spotButton?.background = null
            spotButtonLabel?.setTextColor(
                FormatUtils.resolveThemeColor(requireFragmentContext(), R.attr.textSecondaryColor)
            )
            futuresButton?.background = ContextCompat.getDrawable(
                requireFragmentContext(),
                R.drawable.rounded_selected_right_section_button_2
            )
            futuresButtonLabel?.setTextColor(
                FormatUtils.resolveThemeColor(requireFragmentContext(), R.attr.textPrimaryColor)
            )
        }
        if (spotButton != null) {
            spotButton.setOnClickListener(
                SpotTabClickListener(spotButton, this, spotButtonLabel, futuresButton, futuresButtonLabel, viewData)
            )
        }
        futuresButton?.setOnClickListener { v ->
            onFuturesTabSelected(spotButton, spotButtonLabel, this, futuresButton, futuresButtonLabel, viewData, v)
        }
        // The sheet opens with the user view hidden and the not-found view shown.
        userContainerView?.visibility = View.GONE
        notFoundContainerView?.visibility = View.VISIBLE
        dialog.show()
        openDialogs.add(dialog)
    }

    // Runs the callback when the keyboard's editor action is triggered.
    fun EditText.setOnEditorSubmit(callback: () -> Unit) {
        setOnEditorActionListener { view, actionId, event ->
            onEditorActionSubmit(callback, view, actionId, event)
        }
    }

    /**
     * Wires the add-copier button and the pull-to-refresh control of the main layout.
     */
    override fun releaseDialogs() {
        binding.addCopierButton.setOnClickListener { view ->
            onAddCopierClicked(this, view)
        }

        // The same colour is passed three times, so the refresh spinner keeps one colour
        // throughout its animation.
        binding.swipeRefreshLayout.setColorSchemeColors(
            ContextCompat.getColor(requireFragmentContext(), R.color.colorPrimary),
            ContextCompat.getColor(requireFragmentContext(), R.color.colorPrimary),
            ContextCompat.getColor(requireFragmentContext(), R.color.colorPrimary)
        )
        binding.swipeRefreshLayout.setProgressBackgroundColorSchemeColor(
            ContextCompat.getColor(requireFragmentContext(), R.color.background_a2)
        )
        binding.swipeRefreshLayout.setOnRefreshListener {
            onSwipeRefresh(this)
        }
    }
    /**
     * Does nothing when there is no presenter.
     */
    fun refresh() {
        presenter?.refresh()
    }

    override fun hideBottomSheetError() {
        // Only the topmost sheet's error view is hidden. An empty stack, or a top layout without
        // bottomSheetErrorView, leaves everything unchanged.
        if (openDialogs.isNotEmpty())
            openDialogs.last().findViewById<View>(R.id.bottomSheetErrorView)?.visibility = View.GONE
    }

    /**
     * With clear set, every sheet in openDialogs is dismissed, topmost first. Otherwise only the
     * topmost one is dismissed, and this branch leaves it in openDialogs. An exception thrown
     * while dismissing ends the work and is ignored.
     */
    override fun dismissBottomSheets(clear: Boolean) {
        try {
            if (clear) {
                while (openDialogs.isNotEmpty()) {
                    // Each pass removes the top entry before dismissing it, so the list shrinks by
                    // one per pass and the loop ends once it is empty.
                    val last = openDialogs.removeAt(openDialogs.size - 1)
                    last.setDismissWithAnimation(true)
                    last.dismiss()
                }
            } else {
                if (openDialogs.isNotEmpty()) {
                    val last = openDialogs.last()
                    last.setDismissWithAnimation(true)
                    last.dismiss()
                }
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Builds the options sheet for one copier. Every button listener captures this infoItem, so a
     * sheet keeps acting on the item it was opened with.
     */
    override fun showCopierOptions(infoItem: CTMECopierInfoItem) {
        val view = BottomSheetDialog(
            requireFragmentContext(),
            R.style.ModalBottomSheetDialog
        )
        view.setContentView(R.layout.ctme_copier_options_view)
        // The listener gets this sheet, so the dismiss handling knows which sheet closed.
        view.setOnDismissListener { di -> onSheetDismissedRemoveSelf(this, view, di) }
        val titleLabel = view.findViewById<TextView>(R.id.titleLabel)
        val userAccountImage = view.findViewById<ImageView>(R.id.userAccountImage)
        val alias = view.findViewById<TextView>(R.id.alias)
        val userApiHeader = view.findViewById<ViewGroup>(R.id.userApiHeader)
        val apiKeyTitle = view.findViewById<TextView>(R.id.apiKeyTitle)
        val apiKeyStatusTitle = view.findViewById<TextView>(R.id.apiKeyStatusTitle)
        val apiKeyShortValue = view.findViewById<TextView>(R.id.apiKeyShortValue)
        val apiKeyStatusImage = view.findViewById<ImageView>(R.id.apiKeyStatusImage)
        val masterLabel = view.findViewById<TextView>(R.id.masterLabel)
        val masterAlias = view.findViewById<TextView>(R.id.masterAlias)
        val masterK5LabelValue = view.findViewById<TextView>(R.id.masterK5LabelValue)
        val tradingModeSpotLabel = view.findViewById<TextView>(R.id.tradingModeSpotLabel)
        val tradingModeFuturesLabel = view.findViewById<TextView>(R.id.tradingModeFuturesLabel)
        val exchangeOptionsText = view.findViewById<TextView>(R.id.exchangeOptionsText)
        val isPausedLabel = view.findViewById<TextView>(R.id.isPausedLabel)
        val balancePerTradeParamValue = view.findViewById<TextView>(R.id.balancePerTradeParamValue)
        val leverageParamView = view.findViewById<ViewGroup>(R.id.leverageParamView)
        val leverageParamValue = view.findViewById<TextView>(R.id.leverageParamValue)
        val closeButton = view.findViewById<ImageView>(R.id.closeButton)
        val updateUserButton = view.findViewById<ViewGroup>(R.id.updateUserButton)
        val deleteUserButton = view.findViewById<ViewGroup>(R.id.deleteUserButton)
        val pauseUserButton = view.findViewById<ViewGroup>(R.id.pauseUserButton)
        val pauseUserButtonTitle = view.findViewById<TextView>(R.id.pauseUserButtonTitle)
        val pauseUserButtonImage = view.findViewById<ImageView>(R.id.pauseUserButtonImage)
        val resetUserButton = view.findViewById<ViewGroup>(R.id.resetUserButton)
        val ctmeLastOrdersButton = view.findViewById<ViewGroup>(R.id.ctmeLastOrdersButton)
        val ctmeShowPositionsButton = view.findViewById<ViewGroup>(R.id.ctmeShowPositionsButton)
        val seeMasterButton = view.findViewById<ViewGroup>(R.id.seeMasterButton)
        val ctmeMasterLastOrdersButton = view.findViewById<ViewGroup>(R.id.ctmeMasterLastOrdersButton)
        val ctmeShowMasterPositionsButton =
            view.findViewById<ViewGroup>(R.id.ctmeShowMasterPositionsButton)
        val openOrdersButton = view.findViewById<ViewGroup>(R.id.openOrdersButton)
        val closedOrdersButton = view.findViewById<ViewGroup>(R.id.closedOrdersButton)
        val showWalletButton = view.findViewById<ViewGroup>(R.id.showWalletButton)
        val positionsButton = view.findViewById<ViewGroup>(R.id.positionsButton)
        val tradeButton = view.findViewById<ViewGroup>(R.id.tradeButton)
        resetUserButton?.setOnClickListener { v -> onInfoItemEditClicked(this, infoItem, v) }
        closeButton?.setOnClickListener { v -> onDismissAction3(this, v) }
        updateUserButton?.setOnClickListener { v -> onSetPausedClicked(this, infoItem, v) }
        deleteUserButton?.setOnClickListener { v -> onRemoveCopierClicked(this, infoItem, v) }
        pauseUserButton?.setOnClickListener { v -> onSettingsClicked(this, infoItem, v) }
        resetUserButton?.setOnClickListener { v -> onInfoItemEditAction(this, infoItem, v) }
        ctmeLastOrdersButton?.setOnClickListener { v -> onToggleCopyClicked(this, infoItem, v) }
        ctmeShowPositionsButton?.setOnClickListener { v -> onAllocateClicked(this, infoItem, v) }
        seeMasterButton?.setOnClickListener { v -> onLimitClicked(this, infoItem, v) }
        ctmeMasterLastOrdersButton?.setOnClickListener { v -> onRiskClicked(this, infoItem, v) }
        ctmeShowMasterPositionsButton?.setOnClickListener { v -> onCopyModeClicked(this, infoItem, v) }
        openOrdersButton?.setOnClickListener { v -> onLeverageClicked(this, infoItem, v) }
        closedOrdersButton?.setOnClickListener { v -> onAutoCloseClicked(this, infoItem, v) }
        showWalletButton?.setOnClickListener { v -> onShowWalletClicked(this, infoItem, v) }
        positionsButton?.setOnClickListener { v -> onPositionsClicked(this, infoItem, v) }
        tradeButton?.setOnClickListener { v -> onTradeClicked(this, infoItem, v) }
        titleLabel?.text = StringResources.getString(R.string.copier_options)
        alias?.text = infoItem.alias
        apiKeyTitle?.text = "${StringResources.getString(R.string.api_key)}: "
        apiKeyStatusTitle?.text = "${StringResources.getString(R.string.api_status)}: "
        // The positions button is kept only for futures items.
        if (!infoItem.isFutures) {
            positionsButton?.visibility = View.GONE
        }
        // Spot wins when both isSpot and isFutures are set. When neither is set, both trading-mode
        // labels stay hidden.
        if (infoItem.isSpot) {
            tradingModeSpotLabel?.visibility = View.VISIBLE
            tradingModeFuturesLabel?.visibility = View.GONE
        } else {
            if (infoItem.isFutures) {
                tradingModeSpotLabel?.visibility = View.GONE
                tradingModeFuturesLabel?.visibility = View.VISIBLE
            } else {
                tradingModeSpotLabel?.visibility = View.GONE
                tradingModeFuturesLabel?.visibility = View.GONE
            }
        }
        // Skipped when the fragment has no context, which leaves the layout's own text in place.
        context?.let {
            exchangeOptionsText?.text =
                String.format(it.getString(R.string.exchange_options), "Bitget")
        }
        // While paused, the pause button turns into a continue button with the matching icon, and
        // the paused label is shown.
        if (infoItem.isPaused) {
            isPausedLabel?.visibility = View.VISIBLE
            isPausedLabel?.text = "(${StringResources.getString(R.string.paused)})"
            pauseUserButtonTitle?.text = StringResources.getString(R.string.continue_text)
            pauseUserButtonImage?.setImageDrawable(
                ContextCompat.getDrawable(
                    requireFragmentContext(),
                    R.drawable.ic_continue
                )
            )
        } else {
            isPausedLabel?.visibility = View.GONE
            pauseUserButtonTitle?.text = StringResources.getString(R.string.pause)
            pauseUserButtonImage?.setImageDrawable(
                ContextCompat.getDrawable(
                    requireFragmentContext(),
                    R.drawable.ic_pause
                )
            )
        }
        if (infoItem.isApiKeyHidden) {
            userApiHeader?.visibility = View.GONE
        } else {
            userApiHeader?.visibility = View.VISIBLE
            apiKeyTitle?.text = "${StringResources.getString(R.string.api_key)}: "
            // An empty key shows the not-set text. Any other key is shown with "..." after it, so
            // "abcd" shows as "abcd...".
            val apiKeyValue =
                if (infoItem.apiKey.isEmpty()) StringResources.getString(R.string.not_set)
                else "${infoItem.apiKey}..."
            apiKeyShortValue?.text = apiKeyValue
            // The status icon comes from the API status when there is one. Otherwise it comes from
            // the leverage check, but only for leveraged items. With neither, the icon keeps
            // whatever the layout sets.
            if (infoItem.hasApiStatus) {
                if (infoItem.apiStatusOk) {
                    apiKeyStatusImage?.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireFragmentContext(),
                            R.drawable.green_tick
                        )
                    )
                } else {
                    apiKeyStatusImage?.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireFragmentContext(),
                            R.drawable.red_cross
                        )
                    )
                }
            } else {
                if (infoItem.isLeveraged) {
                    if (infoItem.isLeverageOk) {
                        apiKeyStatusImage?.setImageDrawable(
                            ContextCompat.getDrawable(
                                requireFragmentContext(),
                                R.drawable.green_tick
                            )
                        )
                    } else {
                        apiKeyStatusImage?.setImageDrawable(
                            ContextCompat.getDrawable(
                                requireFragmentContext(),
                                R.drawable.red_cross
                            )
                        )
                    }
                }
            }
        }

        // Balance per trade prefers the fixed amount, then the percentage, then the master label.
        // For example, amount 0 and percent 5 shows the formatted 5 followed by "%". When both are
        // zero or negative, the master label is shown.
        if (infoItem.balanceAmount > 0)
            balancePerTradeParamValue?.text =
                "${FormatUtils.formatPlainValue(infoItem.balanceAmount)} USDT"
        else {
            if (infoItem.balancePercent > 0)
                balancePerTradeParamValue?.text =
                    "${FormatUtils.formatPlainValue(infoItem.balancePercent)}%"
            else
                balancePerTradeParamValue?.text = StringResources.getString(R.string.master)
        }
        // The leverage row appears only for leveraged items. A positive leverage shows as the
        // formatted value with "x", so 10 shows as that value followed by "x". Zero or less falls
        // back to the master label when the master's leverage is used, and to the short "current"
        // label otherwise.
        if (infoItem.isLeveraged) {
            leverageParamView?.visibility = View.VISIBLE
            if (infoItem.leverage > 0)
                leverageParamValue?.text = "${FormatUtils.formatPlainValue(infoItem.leverage)}x"
            else {
                if (infoItem.usesMasterLeverage)
                    leverageParamValue?.text = StringResources.getString(R.string.master)
                else
                    leverageParamValue?.text = StringResources.getString(R.string.current_short)
            }
        } else {
            leverageParamView?.visibility = View.GONE
        }
        val apiKeyText =
            if (infoItem.apiKey.isEmpty()) StringResources.getString(R.string.api_key_not_set)
            else "${infoItem.apiKey}..."
        apiKeyShortValue?.text = apiKeyText
        masterLabel?.text = StringResources.getString(R.string.master) + ":"
        masterAlias?.text = FormatUtils.abbreviateFirstName(infoItem.masterName)
        masterK5LabelValue?.text = infoItem.masterValue
        // The sheet opens fully expanded instead of at its peek height, since the options list is
        // long.
        view.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        view.show()
        openDialogs.add(view)
    }

    /**
     * Confirmation sheet for resetting a copier. It reuses the generic confirm layout, and only
     * the confirm button acts on item.
     */
    override fun showResetCopierConfirm(item: CopierViewData) {
        val view = BottomSheetDialog(
            requireFragmentContext(),
            R.style.ModalBottomSheetDialog
        )
        view.setContentView(R.layout.sc_generic_confirm_view)
        view.setOnDismissListener { di -> onSheetDismissedPopThird(this, di) }
        val titleLabel = view.findViewById<TextView>(R.id.titleLabel)
        val descriptionLabel = view.findViewById<TextView>(R.id.descriptionLabel)
        val closeButton = view.findViewById<ImageView>(R.id.closeButton)
        val cancelButton = view.findViewById<Button>(R.id.cancelButton)
        val confirmButton = view.findViewById<Button>(R.id.confirmButton)
        closeButton?.setOnClickListener { v -> onDismissAction(this, v) }
        cancelButton?.setOnClickListener { v -> onDismissAction2(this, v) }
        confirmButton?.setOnClickListener { v -> onItemDetailClicked(this, item, v) }
        titleLabel?.text = StringResources.getString(R.string.reset_copier)
        descriptionLabel?.text = StringResources.getString(R.string.reset_copier_confirmation_text)
        view.show()
        openDialogs.add(view)
    }
}
