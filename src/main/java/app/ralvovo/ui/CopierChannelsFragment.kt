/*
 * Shows the user's copy-trading channels and runs a stack of bottom sheets for configuring a
 * copier, confirming reset or deletion, choosing options, and entering and checking exchange API
 * credentials. The presenter from viewModels decides what to show and calls the view methods here.
 * Sheet buttons report their clicks back to it, and its results return as calls such as
 * refreshCopier, updateApiKeyStatus and showApiPermissions. Every opened sheet is appended to
 * dialogStack, and the loading, error and dismiss calls act on its last entry as the top sheet.
 * The configure sheet edits one CTSGUpdateCopierInfoRequest in place: handlers and the nested
 * TextWatcher classes write into its copierInfo, mark changed fields and enable Save, while
 * updateConfigureCopierDialog repaints the sheet from that same request.
 */
package app.ralvovo.ui

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.databinding.FragmentRalvoVoSgMyChannelsBinding
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTSGCopierBalanceType
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTSGCopierInfoItem
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTSGCopierLeverageType
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTSGCopierSLType
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTSGCopierTGType
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTSGUpdateCopierInfoRequest
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTSGUpdateCopierInfoType
import com.zalvelio.forbittrex.modules.ralvovo.presentation.presenter.RalvoVoPresenterFactory
import com.zalvelio.forbittrex.modules.ralvovo.presentation.presenter.RalvoVoSGMyChannelsPresenter
import base.BaseFragment
import app.util.AppConstants
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials
import dagger.hilt.android.AndroidEntryPoint
import selector.SelectorAdapter
import java.util.ArrayList
import util.CopierRowBinder
import app.util.FormatUtils
import app.util.LoadingOverlay
import app.util.StringResources
import app.util.RalvoVoSubcomponent
import listener.CopyTradingListener
import app.security.DecimalDigitsFilter
import model.CopierItem
import adapter.ChannelListAdapter

@AndroidEntryPoint(BaseFragment::class)
class CopierChannelsFragment(private val listener: CopyTradingListener? = null, private val purchasesListener: RalvoVoSubcomponent.RalvoVoViewComponent? = null): Hilt_CopierChannelsFragment(), RalvoVoSGMyChannelsPresenter.RalvoVoView {
    /**
     * The presenter is built by RalvoVoPresenterFactory with this fragment's context on first
     * access and bound to this view in onCreateView. requireContext throws when the fragment is
     * not attached, so the presenter must not be reached before attachment.
     */
    private val viewModel: RalvoVoSGMyChannelsPresenter by viewModels { RalvoVoPresenterFactory(requireContext()) }
    /**
     * Assigned in onCreateView. onHiddenChanged checks isInitialized before using the presenter,
     * so a hidden-state change that arrives before a view exists does not reach it.
     */
    private lateinit var binding: FragmentRalvoVoSgMyChannelsBinding
    /**
     * Sheets in the order they were shown. dismissDialogs, the bottom-sheet loading methods and
     * the error methods treat the last entry as the top sheet. Every show path adds its dialog
     * right after show(), and the dismiss listeners take it out again: some remove it by identity,
     * others pop the last entry.
     */
    private var dialogStack = ArrayList<BottomSheetDialog>()
    /**
     * The configure sheet currently open, or null. updateConfigureCopierDialog and
     * updateApiKeyStatus return early while it is null, so presenter updates that arrive after the
     * sheet has closed change nothing.
     */
    private var configureDialog: BottomSheetDialog? = null
    /**
     * Credential and permission updates go through this sheet; showApiCredentials opens it when
     * none is open, and its dismiss listener clears it.
     */
    private var apiKeyDialog: BottomSheetDialog? = null

    override fun initSwipeRefresh() {
        // The same primary colour is passed three times, so the refresh spinner keeps one colour
        // through its whole animation cycle instead of changing colour.
        binding.swipeRefreshLayout.setColorSchemeColors(
            ContextCompat.getColor(requireContext(), R.color.colorPrimary),
            ContextCompat.getColor(requireContext(), R.color.colorPrimary),
            ContextCompat.getColor(requireContext(), R.color.colorPrimary)
        )
        binding.swipeRefreshLayout.setProgressBackgroundColorSchemeColor( ContextCompat.getColor(requireContext(), R.color.background_a2))

        binding.swipeRefreshLayout.setOnRefreshListener {
            // The swipe spinner is stopped at once and the reload is left to the presenter. Any
            // progress shown during the reload comes from the presenter's own loading calls, not
            // from this spinner.
            binding.swipeRefreshLayout.isRefreshing = false
            viewModel.onRefreshRequested()
        }
    }

    /**
     * With clear set, dismisses every sheet from the top down. Without it, dismisses only the top
     * sheet. Dismissal uses the sheet's slide-out animation in both cases.
     */
    override fun dismissDialogs(clear: Boolean) {
        try {
            if (clear) {
                while(dialogStack.isNotEmpty()) {
                    // Each sheet is removed from the list before dismiss is called. The loop
                    // therefore shrinks the list itself and ends without waiting for any dismiss
                    // listener, which may run only after the animation finishes.
                    val bsd = dialogStack.removeAt(dialogStack.lastIndex)
                    bsd.setDismissWithAnimation(true)
                    bsd.dismiss()
                }
            } else {
                // Without clear, the top sheet stays in dialogStack here. Its own dismiss listener
                // is what takes it off.
                if (dialogStack.isNotEmpty()) {
                    val bsd = dialogStack.last()
                    bsd.setDismissWithAnimation(true)
                    bsd.dismiss()
                }
            }
        } catch (ex: Exception) {

        }
    }

    /**
     * Builds a new adapter on every call. Tapping a row goes to selectChannel and the signals
     * action goes to openSignals. hasCopiers decides between the list and the empty view, and the
     * rows come from copierItems, a separate accessor on the same item.
     */
    override fun showChannelList(item: CopierItem) {
        val adapter = ChannelListAdapter(requireContext())
        adapter.setListener(object: ChannelListAdapter.Listener {
            override fun onSelect(item: CTSGCopierInfoItem) {
                viewModel.selectChannel(item)
            }

            override fun onOpenSignals(item: CTSGCopierInfoItem) {
                viewModel.openSignals(item)
            }
        })

        val channelList = item.channelInfo()
        if (channelList.hasCopiers()) {
            binding.channelsContainerView.visibility = View.VISIBLE
            binding.channelsEmptyView.notFoundContainerView.visibility = View.GONE

            // setHasFixedSize tells RecyclerView that adapter changes do not change the list's own
            // size, so it can skip relayout of the list container on updates.
            binding.channelsRecyclerView.setHasFixedSize(true)
            binding.channelsRecyclerView.adapter = adapter

            // A new vertical LinearLayoutManager replaces any earlier one each time the list is
            // shown.
            val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            binding.channelsRecyclerView.layoutManager = layoutManager

            adapter.setItems(item.copierItems())
        } else {
            // With no copiers, the list is hidden and the shared empty view shows the no-channels
            // text. showErrorMessage uses the same empty view when no sheet is open.
            binding.channelsContainerView.visibility = View.GONE
            binding.channelsEmptyView.notFoundContainerView.visibility = View.VISIBLE
            binding.channelsEmptyView.notFoundText.text = StringResources.getString(R.string.no_channels_configured)
        }
    }

    /**
     * Repaints the open configure sheet from the item. It does nothing when no configure sheet is
     * open, because updateConfigureCopierDialog returns early in that case.
     */
    override fun refreshCopier(item: CopierItem) {
        updateConfigureCopierDialog(item)
    }

    /**
     * Builds the configure sheet for the item's update request. Every listener below holds the
     * same request and its copierInfo and edits them in place, so choices made in the sheet build
     * up there until the presenter saves them. When the item has no update request, nothing is
     * shown.
     */
    override fun showConfigureCopierDialog(item: CopierItem) {
        val ctsgCopierItem = item.updateRequest()
        if (ctsgCopierItem == null) {
            return
        }
        val user = ctsgCopierItem.copierInfo()

        // Replacing the field makes any configure sheet that is already open stop receiving refill
        // calls. That is why the dismiss listener below compares identity before clearing the
        // field.
        configureDialog = BottomSheetDialog(requireContext(), R.style.ModalBottomSheetDialog)
        if (item.isEditMode()) {
            configureDialog!!.setContentView(R.layout.ctsg_configure_copier_view)
        } else {
            configureDialog!!.setContentView(R.layout.ctsg_configure_copier_view)
        }
        // This removes this dialog from the stack by identity, and clears configureDialog only
        // while it still refers to this dialog. Clearing configureDialog turns later refill and
        // key-status calls into no-ops.
        val thisDialog = configureDialog!!
        configureDialog!!.setOnDismissListener {
            dialogStack.remove(thisDialog)
            if (configureDialog === thisDialog) {
                configureDialog = null
            }
            // The presenter is told of every dismissal of this sheet, even when a newer configure
            // sheet has already taken over the field.
            viewModel.onConfigureDialogDismissed()
        }
        // Opens fully instead of at the peek height, so the long form shows from its top when it
        // appears.
        configureDialog!!.setOnShowListener { dialog ->
            val bottomSheet = (dialog as BottomSheetDialog).findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        // Together with the show listener, forcing STATE_EXPANDED on every drag keeps the sheet
        // from being swiped away. With setCancelable(false) further down, it closes only through
        // its buttons or dismissDialogs.
        val behavior = configureDialog!!.behavior
        behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            // Keep the sheet expanded instead of letting it be dragged
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })

        // Views are looked up on the dialog by id after setContentView. A lookup gives null when
        // the layout lacks that id, and every use below is null-safe, so a layout without a given
        // control simply loses that feature.
        val titleLabel = configureDialog!!.findViewById<TextView>(R.id.titleLabel)
        val closeButton = configureDialog!!.findViewById<ImageView>(R.id.closeButton)
        val channelIconView = configureDialog!!.findViewById<ViewGroup>(R.id.channelIconView)
        val channelIcon = configureDialog!!.findViewById<ImageView>(R.id.channelIcon)
        val channelIconVIP = configureDialog!!.findViewById<ImageView>(R.id.channelIconVIP)
        val channelTitle = configureDialog!!.findViewById<TextView>(R.id.channelTitle)
        val setApiKeysButton = configureDialog!!.findViewById<TextView>(R.id.setApiKeysButton)
        val resetUserButton = configureDialog!!.findViewById<TextView>(R.id.resetUserButton)
        val deleteUserButton = configureDialog!!.findViewById<TextView>(R.id.deleteUserButton)
        val deleteApiKeysButton = configureDialog!!.findViewById<TextView>(R.id.deleteApiKeysButton)
        val cancelButton = configureDialog!!.findViewById<Button>(R.id.cancelButton)
        val saveButton = configureDialog!!.findViewById<Button>(R.id.saveButton)
        val tradingModeContainer = configureDialog!!.findViewById<ViewGroup>(R.id.tradingModeContainer)
        val selectedTradingModeView = configureDialog!!.findViewById<ViewGroup>(R.id.selectedTradingModeView)
        val selectedTradingMode = configureDialog!!.findViewById<TextView>(R.id.selectedTradingMode)
        val balanceFixedButton = configureDialog!!.findViewById<ViewGroup>(R.id.balanceFixedButton)
        val balanceCustomPercButton = configureDialog!!.findViewById<ViewGroup>(R.id.balanceCustomPercButton)
        val fixedBalanceValueContainer = configureDialog!!.findViewById<ViewGroup>(R.id.fixedBalanceValueContainer)
        val fixedBalanceField = configureDialog!!.findViewById<EditText>(R.id.fixedBalanceField)
        val customBalanceValueContainer = configureDialog!!.findViewById<ViewGroup>(R.id.customBalanceValueContainer)
        val customBalanceField = configureDialog!!.findViewById<EditText>(R.id.customBalanceField)

        val maxOpenFiatField = configureDialog!!.findViewById<EditText>(R.id.maxOpenFiatField)
        val maxTargetsView = configureDialog!!.findViewById<ViewGroup>(R.id.maxTargetsView)
        val maxTargetsField = configureDialog!!.findViewById<EditText>(R.id.maxTargetsField)

        val maxOpenPositionsField = configureDialog!!.findViewById<EditText>(R.id.maxOpenPositionsField)
        val maxOpenPositionsView = configureDialog!!.findViewById<ViewGroup>(R.id.maxOpenPositionsView)

        val maxDailyPositionsField = configureDialog!!.findViewById<EditText>(R.id.maxDailyPositionsField)
        val maxDailyPositionsView = configureDialog!!.findViewById<ViewGroup>(R.id.maxDailyPositionsView)

        val maxLossFiatField = configureDialog!!.findViewById<EditText>(R.id.maxLossFiatField)
        val maxLossPositionFiatField = configureDialog!!.findViewById<EditText>(R.id.maxLossPositionFiatField)
        val maxDailyInvestField = configureDialog!!.findViewById<EditText>(R.id.maxDailyInvestField)
        val slBreakEvenView = configureDialog!!.findViewById<ViewGroup>(R.id.slBreakEvenView)
        val slBreakEvenCheckBox = configureDialog!!.findViewById<AppCompatCheckBox>(R.id.slBreakEvenCheckBox)

        val increaseToMinTradeView = configureDialog!!.findViewById<ViewGroup>(R.id.increaseToMinTradeView)
        val increaseToMinTradeCheckBox = configureDialog!!.findViewById<AppCompatCheckBox>(R.id.increaseToMinTradeCheckBox)

        val closeOppositeSignalView = configureDialog!!.findViewById<ViewGroup>(R.id.closeOppositeSignalView)
        val closeOppositeSignalCheckBox = configureDialog!!.findViewById<AppCompatCheckBox>(R.id.closeOppositeSignalCheckBox)

        val slChannelButton = configureDialog!!.findViewById<ViewGroup>(R.id.slChannelButton)
        val slCustomButton = configureDialog!!.findViewById<ViewGroup>(R.id.slCustomButton)
        val customSLField = configureDialog!!.findViewById<EditText>(R.id.customSLField)
        val tgChannelButton = configureDialog!!.findViewById<ViewGroup>(R.id.tgChannelButton)
        val tgCustomButton = configureDialog!!.findViewById<ViewGroup>(R.id.tgCustomButton)
        val customTGField = configureDialog!!.findViewById<EditText>(R.id.customTGField)
        val customTGAdd = configureDialog!!.findViewById<TextView>(R.id.customTGAdd)
        val customTGRemove = configureDialog!!.findViewById<TextView>(R.id.customTGRemove)
        val customTG1Field = configureDialog!!.findViewById<EditText>(R.id.customTG1Field)
        val customTG2Field = configureDialog!!.findViewById<EditText>(R.id.customTG2Field)
        val customTG3Field = configureDialog!!.findViewById<EditText>(R.id.customTG3Field)
        val customTG4Field = configureDialog!!.findViewById<EditText>(R.id.customTG4Field)
        val customTG5Field = configureDialog!!.findViewById<EditText>(R.id.customTG5Field)
        val customTG6Field = configureDialog!!.findViewById<EditText>(R.id.customTG6Field)
        val customTG7Field = configureDialog!!.findViewById<EditText>(R.id.customTG7Field)
        val customTG8Field = configureDialog!!.findViewById<EditText>(R.id.customTG8Field)
        val customTG9Field = configureDialog!!.findViewById<EditText>(R.id.customTG9Field)

        val customTGValue1Container = configureDialog!!.findViewById<ViewGroup>(R.id.customTGValue1Container)
        val customTGValue2Container = configureDialog!!.findViewById<ViewGroup>(R.id.customTGValue2Container)
        val customTGValue3Container = configureDialog!!.findViewById<ViewGroup>(R.id.customTGValue3Container)
        val tgToUseTGValuesRow2 = configureDialog!!.findViewById<ViewGroup>(R.id.tgToUseTGValuesRow2)
        val customTGValue4Container = configureDialog!!.findViewById<ViewGroup>(R.id.customTGValue4Container)
        val customTGValue5Container = configureDialog!!.findViewById<ViewGroup>(R.id.customTGValue5Container)
        val customTGValue6Container = configureDialog!!.findViewById<ViewGroup>(R.id.customTGValue6Container)
        val tgToUseTGValuesRow3 = configureDialog!!.findViewById<ViewGroup>(R.id.tgToUseTGValuesRow3)
        val customTGValue7Container = configureDialog!!.findViewById<ViewGroup>(R.id.customTGValue7Container)
        val customTGValue8Container = configureDialog!!.findViewById<ViewGroup>(R.id.customTGValue8Container)
        val customTGValue9Container = configureDialog!!.findViewById<ViewGroup>(R.id.customTGValue9Container)

        val leverageToUseView = configureDialog!!.findViewById<ViewGroup>(R.id.leverageToUseView)
        val leverageToUseTypeContainer = configureDialog!!.findViewById<ViewGroup>(R.id.leverageToUseTypeContainer)
        val leverageFixedButton = configureDialog!!.findViewById<ViewGroup>(R.id.leverageFixedButton)
        val leverageCurrentButton = configureDialog!!.findViewById<ViewGroup>(R.id.leverageCurrentButton)
        val fixedLeverageField = configureDialog!!.findViewById<EditText>(R.id.fixedLeverageField)
        val tradingModeSpotView = configureDialog!!.findViewById<ViewGroup>(R.id.tradingModeSpotView)
        val tradingModeSpotCheckBox = configureDialog!!.findViewById<AppCompatCheckBox>(R.id.tradingModeSpotCheckBox)
        val tradingModeFuturesView = configureDialog!!.findViewById<ViewGroup>(R.id.tradingModeFuturesView)
        val tradingModeFuturesCheckBox = configureDialog!!.findViewById<AppCompatCheckBox>(R.id.tradingModeFuturesCheckBox)

        // The leverage type selector container starts hidden in this sheet. The fixed and current
        // buttons inside it still get their listeners below.
        leverageToUseTypeContainer?.visibility = View.GONE

        titleLabel?.text = StringResources.getString(R.string.configure_copier_account)
        deleteUserButton?.text = StringResources.getString(R.string.delete)
        // The channel image loads only when the channel has one, with rounded corners. Otherwise
        // the icon from the layout stays.
        val channel = user.channel()
        if (channelIcon != null) {
            if (channel.hasImage()) {
                Glide.with(requireContext())
                    .load(FormatUtils.resolveImageUrl(channel.imagePath()))
                    .apply(RequestOptions.bitmapTransform(RoundedCorners(6)))
                    .into(channelIcon)
            }
        }
        channelTitle?.text = channel.title()

        // VIP channels show the VIP badge and get a different stroke background around the icon.
        // Non-VIP channels hide the badge, so a reused view does not keep it.
        if (channel.isVip()) {
            channelIconVIP?.visibility = View.VISIBLE
            channelIconView?.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_stroke_background_16_2)
        } else {
            channelIconVIP?.visibility = View.GONE
            channelIconView?.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_stroke_background_16_3)
        }

        // Fills every value field from the request before any text watcher is attached below. This
        // first fill therefore marks nothing as changed. Later calls from the buttons do run the
        // watchers.
        updateConfigureCopierDialog(item)

        // The count is read back from the field text. For the custom target type, the repaint has
        // just written the stored count there. For the channel type the field keeps its previous
        // text, and its groups are hidden anyway.
        var tgNum = FormatUtils.parseIntSafe(customTGField?.text.toString())
        showTargetGroups(
            tgNum,
            customTGValue1Container,
            customTGValue2Container,
            customTGValue3Container,
            customTGValue4Container,
            customTGValue5Container,
            customTGValue6Container,
            customTGValue7Container,
            customTGValue8Container,
            customTGValue9Container,
            tgToUseTGValuesRow2,
            tgToUseTGValuesRow3
        )


        // A configured copier can be reset or deleted, and its market type is shown as a fixed
        // label. An unconfigured copier hides reset and delete and offers the trading mode
        // selector instead.
        if (user.isConfigured()) {
            resetUserButton?.visibility = View.VISIBLE
            deleteUserButton?.visibility = View.VISIBLE
            tradingModeContainer?.visibility = View.GONE
            selectedTradingModeView?.visibility = View.VISIBLE

            val selectedTradingModeLabel = FormatUtils.getMarketTypeLabel(user.marketType(), false)
            selectedTradingMode?.text = selectedTradingModeLabel
        } else {
            resetUserButton?.visibility = View.GONE
            deleteUserButton?.visibility = View.GONE
            tradingModeContainer?.visibility = View.VISIBLE
            selectedTradingModeView?.visibility = View.GONE
        }

        // Switching the balance type marks both balance fields as changed. The repaint zeroes the
        // value of the mode that is not in use and writes into the visible field, which runs that
        // field's watcher and turns Save on.
        balanceFixedButton?.setOnClickListener {
            ctsgCopierItem.updateBalanceType(CTSGCopierBalanceType.BALANCE_FIXED)
            ctsgCopierItem.markUpdate(CTSGUpdateCopierInfoType.BALANCE_PERCENTAGE)
            ctsgCopierItem.markUpdate(CTSGUpdateCopierInfoType.FIAT_PER_TRADE)
            updateConfigureCopierDialog(item)
        }


        balanceCustomPercButton?.setOnClickListener {
            ctsgCopierItem.updateBalanceType(CTSGCopierBalanceType.BALANCE_PERC)
            ctsgCopierItem.markUpdate(CTSGUpdateCopierInfoType.BALANCE_PERCENTAGE)
            ctsgCopierItem.markUpdate(CTSGUpdateCopierInfoType.FIAT_PER_TRADE)
            updateConfigureCopierDialog(item)
        }

        // Each filter is assigned after its watcher and replaces whatever filters the layout gave
        // the field.
        val fixedBalanceFilter = DecimalDigitsFilter(6,0)
        // Each watcher receives the same request and copierInfo plus the Save button. On every
        // change it writes the parsed value into copierInfo, marks its field in the request and
        // turns Save on.
        fixedBalanceField?.addTextChangedListener(FiatPerTradeWatcher(fixedBalanceField, ctsgCopierItem, user, saveButton, this))
        fixedBalanceField?.filters = arrayOf<InputFilter>(fixedBalanceFilter)

        val customBalanceFilter = DecimalDigitsFilter(6,1)
        customBalanceField?.addTextChangedListener(BalancePercentageWatcher(customBalanceField, ctsgCopierItem, user, saveButton, this))
        customBalanceField?.filters = arrayOf<InputFilter>(customBalanceFilter)

        val maxOpenFiatFilter = DecimalDigitsFilter(6,0)
        maxOpenFiatField?.addTextChangedListener(MaxOpenFiatWatcher(maxOpenFiatField, ctsgCopierItem, user, saveButton, this))
        maxOpenFiatField?.filters = arrayOf<InputFilter>(maxOpenFiatFilter)

        val maxTargetsFilter = DecimalDigitsFilter(2,0)
        maxTargetsField?.addTextChangedListener(MaxTargetsWatcher(maxTargetsField, ctsgCopierItem, user, saveButton, this))
        maxTargetsField?.filters = arrayOf<InputFilter>(maxTargetsFilter)

        val maxOpenPositionFilter = DecimalDigitsFilter(3,0)
        maxOpenPositionsField?.addTextChangedListener(MaxOpenPositionsWatcher(maxOpenPositionsField, ctsgCopierItem, user, saveButton, this))
        maxOpenPositionsField?.filters = arrayOf<InputFilter>(maxOpenPositionFilter)

        val maxDailyPositionFilter = DecimalDigitsFilter(3,0)
        maxDailyPositionsField?.addTextChangedListener(MaxDailyPositionsWatcher(maxDailyPositionsField, ctsgCopierItem, user, saveButton, this))
        maxDailyPositionsField?.filters = arrayOf<InputFilter>(maxDailyPositionFilter)

        val maxLossFiatFilter = DecimalDigitsFilter(6,0)
        maxLossFiatField?.addTextChangedListener(MaxLossFiatWatcher(maxLossFiatField, ctsgCopierItem, user, saveButton, this))
        maxLossFiatField?.filters = arrayOf<InputFilter>(maxLossFiatFilter)

        val maxLossPositionFiatFilter = DecimalDigitsFilter(6,0)
        // When the presenter says the maximum loss per position cannot be edited, focus is dropped
        // as soon as the field gets it and the cursor is hidden. The field still shows its value,
        // and the watcher still runs on repaints.
        maxLossPositionFiatField?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                if (viewModel.isMaxLossPositionEditable()) {
                    maxLossPositionFiatField?.isCursorVisible = true
                } else {
                    maxLossPositionFiatField?.clearFocus()
                    maxLossPositionFiatField?.setSelection(0)
                    maxLossPositionFiatField?.isCursorVisible = false
                }
            }
        }
        maxLossPositionFiatField?.addTextChangedListener(MaxLossPositionFiatWatcher(maxLossPositionFiatField, ctsgCopierItem, user, saveButton, this))
        maxLossPositionFiatField?.filters = arrayOf<InputFilter>(maxLossPositionFiatFilter)

        val maxDailyInvestFiatFilter = DecimalDigitsFilter(6,0)
        maxDailyInvestField?.addTextChangedListener(MaxDailyInvestFiatWatcher(maxDailyInvestField, ctsgCopierItem, user, saveButton, this))
        maxDailyInvestField?.filters = arrayOf<InputFilter>(maxDailyInvestFiatFilter)

        // The stop-loss buttons change only the type in the request and mark it. The repaint then
        // either zeroes the custom value (channel) or shows the custom field with the stored value
        // (custom).
        slChannelButton?.setOnClickListener {
            ctsgCopierItem.updateSLType(CTSGCopierSLType.CHANNEL)
            ctsgCopierItem.markUpdate(CTSGUpdateCopierInfoType.DEFAULT_STOP_LOSS)
            updateConfigureCopierDialog(item)
        }

        slCustomButton?.setOnClickListener {
            ctsgCopierItem.updateSLType(CTSGCopierSLType.CUSTOM)
            ctsgCopierItem.markUpdate(CTSGUpdateCopierInfoType.DEFAULT_STOP_LOSS)
            updateConfigureCopierDialog(item)
        }

        customSLField?.addTextChangedListener(DefaultStopLossWatcher(customSLField, user, ctsgCopierItem, saveButton, this))
        val customSLFilter = DecimalDigitsFilter(2,2)
        customSLField?.filters = arrayOf<InputFilter>(customSLFilter)

        // Switching to channel targets clears the custom targets on copierInfo first. The repaint
        // then sets them to an empty string, hides the custom fields and marks the targets as
        // changed.
        tgChannelButton?.setOnClickListener {
            ctsgCopierItem.updateTGType(CTSGCopierTGType.CHANNEL)
            ctsgCopierItem.markUpdate(CTSGUpdateCopierInfoType.CUSTOM_TARGETS)
            user.resetCustomTargets()
            updateConfigureCopierDialog(item)
        }

        // Custom targets are initialised on copierInfo before the repaint, so the count and the
        // nine target fields have values to show. The groups are then laid out from
        // customTargetsCount, not from the field text.
        tgCustomButton?.setOnClickListener {
            ctsgCopierItem.updateTGType(CTSGCopierTGType.CUSTOM)
            ctsgCopierItem.markUpdate(CTSGUpdateCopierInfoType.CUSTOM_TARGETS)
            user.initCustomTargets()
            updateConfigureCopierDialog(item)
            showTargetGroups(
                user.customTargetsCount(),
                customTGValue1Container,
                customTGValue2Container,
                customTGValue3Container,
                customTGValue4Container,
                customTGValue5Container,
                customTGValue6Container,
                customTGValue7Container,
                customTGValue8Container,
                customTGValue9Container,
                tgToUseTGValuesRow2,
                tgToUseTGValuesRow3
            )
        }

        customTGField?.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })

        // The count field accepts a single digit, and the add and remove buttons keep it between 1
        // and 9.
        val customTGFilter = DecimalDigitsFilter(1,0)
        customTGField?.filters = arrayOf<InputFilter>(customTGFilter)

        // Adds one target, up to nine. The count is parsed from the field text, stored on
        // copierInfo, written back to the field, and the groups and the rest of the sheet are
        // redrawn. Example: text "3" gives 4, which shows containers 1 to 4 and the second row. At
        // "9" the result 10 fails the check and nothing happens.
        customTGAdd?.setOnClickListener {
            val count = FormatUtils.parseIntSafe(customTGField?.text.toString()) + 1
            if (count <= 9) {
                user.setCustomTargetsCount(count)
                customTGField?.setText(FormatUtils.formatIntegerPlain(count))
                showTargetGroups(
                    count,
                    customTGValue1Container,
                    customTGValue2Container,
                    customTGValue3Container,
                    customTGValue4Container,
                    customTGValue5Container,
                    customTGValue6Container,
                    customTGValue7Container,
                    customTGValue8Container,
                    customTGValue9Container,
                    tgToUseTGValuesRow2,
                    tgToUseTGValuesRow3
                )
                updateConfigureCopierDialog(item)
                enableSaveButton(saveButton)
            }
        }

        // Removes one target, never going below one. Example: text "5" gives 4, which hides
        // containers 5 to 9 and the third row. Text "1" gives 0, which fails the check and leaves
        // everything as it was.
        customTGRemove?.setOnClickListener {
            val count = FormatUtils.parseIntSafe(customTGField?.text.toString()) - 1
            if (count > 0) {
                user.setCustomTargetsCount(count)
                customTGField?.setText(FormatUtils.formatIntegerPlain(count))
                showTargetGroups(
                    count,
                    customTGValue1Container,
                    customTGValue2Container,
                    customTGValue3Container,
                    customTGValue4Container,
                    customTGValue5Container,
                    customTGValue6Container,
                    customTGValue7Container,
                    customTGValue8Container,
                    customTGValue9Container,
                    tgToUseTGValuesRow2,
                    tgToUseTGValuesRow3
                )
                updateConfigureCopierDialog(item)
                enableSaveButton(saveButton)
            }
        }

        //-- Add listeners
        setupCustomTargetField(customTG1Field, 1, ctsgCopierItem, saveButton)
        // The index given to each field is the same number the repaint passes to customTarget, so
        // field n always shows and edits target n.
        setupCustomTargetField(customTG2Field, 2, ctsgCopierItem, saveButton)
        setupCustomTargetField(customTG3Field, 3, ctsgCopierItem, saveButton)
        setupCustomTargetField(customTG4Field, 4, ctsgCopierItem, saveButton)
        setupCustomTargetField(customTG5Field, 5, ctsgCopierItem, saveButton)
        setupCustomTargetField(customTG6Field, 6, ctsgCopierItem, saveButton)
        setupCustomTargetField(customTG7Field, 7, ctsgCopierItem, saveButton)
        setupCustomTargetField(customTG8Field, 8, ctsgCopierItem, saveButton)
        setupCustomTargetField(customTG9Field, 9, ctsgCopierItem, saveButton)


        // Both leverage choices mark the update flag and the leverage value as changed. The
        // repaint then sets updateLeverage on copierInfo, true for fixed and false for current,
        // and zeroes the fixed value when current is chosen.
        leverageFixedButton?.setOnClickListener {
            ctsgCopierItem.updateLeverageType(CTSGCopierLeverageType.LEVERAGE_FIXED)
            ctsgCopierItem.markUpdate(CTSGUpdateCopierInfoType.UPDATE_LEVERAGE)
            ctsgCopierItem.markUpdate(CTSGUpdateCopierInfoType.LEVERAGE_VALUE)
            updateConfigureCopierDialog(item)
        }

        leverageCurrentButton?.setOnClickListener {
            ctsgCopierItem.updateLeverageType(CTSGCopierLeverageType.LEVERAGE_CURRENT)
            ctsgCopierItem.markUpdate(CTSGUpdateCopierInfoType.UPDATE_LEVERAGE)
            ctsgCopierItem.markUpdate(CTSGUpdateCopierInfoType.LEVERAGE_VALUE)
            updateConfigureCopierDialog(item)
        }

        // The argument order here is field, copierInfo, request, following LeverageWatcher's
        // constructor. It differs from the balance and limit watchers, which take the request
        // before copierInfo. DefaultStopLossWatcher above uses the same order as this one.
        fixedLeverageField?.addTextChangedListener(LeverageWatcher(fixedLeverageField, user, ctsgCopierItem, saveButton, this))
        val leverageFilter = DecimalDigitsFilter(3,2)
        fixedLeverageField?.filters = arrayOf<InputFilter>(leverageFilter)

        // Each checkbox starts from copierInfo. A click copies the new state back, marks its flag
        // in the request and turns Save on. The row around each checkbox forwards taps through
        // performClick, so tapping the row and tapping the box do the same thing.
        tradingModeSpotCheckBox?.isChecked = user.isSpotEnabled()
        tradingModeSpotCheckBox?.setOnClickListener {
            user.setSpotEnabled(tradingModeSpotCheckBox.isChecked)
            ctsgCopierItem.markUpdate(CTSGUpdateCopierInfoType.SPOT_ENABLED)
            enableSaveButton(saveButton)
        }

        tradingModeSpotView?.setOnClickListener {
            tradingModeSpotCheckBox?.performClick()
        }

        tradingModeFuturesCheckBox?.isChecked = user.isFuturesEnabled()
        // Turning futures on or off also shows or hides the leverage section at once, without a
        // full repaint.
        tradingModeFuturesCheckBox?.setOnClickListener {
            user.setFuturesEnabled(tradingModeFuturesCheckBox.isChecked)
            ctsgCopierItem.markUpdate(CTSGUpdateCopierInfoType.FUTURES_ENABLED)
            enableSaveButton(saveButton)
            setGroupVisible(leverageToUseView, user.isFuturesEnabled())
        }

        tradingModeFuturesView?.setOnClickListener {
            tradingModeFuturesCheckBox?.performClick()
        }

        // The leverage section's first visibility follows the current futures flag, matching what
        // each later repaint sets.
        setGroupVisible(leverageToUseView, user.isFuturesEnabled())

        slBreakEvenCheckBox?.isChecked = user.slToBreakEven()
        slBreakEvenCheckBox?.setOnClickListener {
            user.setSlToBreakEven(slBreakEvenCheckBox.isChecked)
            ctsgCopierItem.markUpdate(CTSGUpdateCopierInfoType.SL_TO_BREAK_EVEN)
            enableSaveButton(saveButton)
        }

        slBreakEvenView?.setOnClickListener {
            slBreakEvenCheckBox?.performClick()
        }

        increaseToMinTradeCheckBox?.isChecked = user.forceMinTrade()
        increaseToMinTradeCheckBox?.setOnClickListener {
            user.setForceMinTrade(increaseToMinTradeCheckBox.isChecked)
            ctsgCopierItem.markUpdate(CTSGUpdateCopierInfoType.FORCE_MIN_TRADE)
            enableSaveButton(saveButton)
        }

        increaseToMinTradeView?.setOnClickListener {
            increaseToMinTradeCheckBox?.performClick()
        }

        closeOppositeSignalCheckBox?.isChecked = user.closeOppositeSignal()
        closeOppositeSignalCheckBox?.setOnClickListener {
            user.setCloseOppositeSignal(closeOppositeSignalCheckBox.isChecked)
            ctsgCopierItem.markUpdate(CTSGUpdateCopierInfoType.CLOSE_OPPOSITE_SIGNAL)
            enableSaveButton(saveButton)
        }

        closeOppositeSignalView?.setOnClickListener {
            closeOppositeSignalCheckBox?.performClick()
        }

        // These buttons only report the click. The presenter decides which sheets to close and
        // whether to reset, delete, save or open the key sheet.
        closeButton?.setOnClickListener {
            viewModel.onCloseClick()
        }

        resetUserButton?.setOnClickListener {
            viewModel.onResetCopierClick()
        }

        setApiKeysButton?.setOnClickListener {
            viewModel.onSetApiKeysClick()
        }

        deleteApiKeysButton?.setOnClickListener {
            viewModel.onDeleteApiKeysClick()
        }

        cancelButton?.setOnClickListener {
            viewModel.onCancelClick()
        }

        deleteUserButton?.setOnClickListener {
            viewModel.onDeleteCopierClick()
        }

        saveButton?.setOnClickListener {
            viewModel.onSaveClick()
        }

        // Save starts greyed and not clickable. This runs after setOnClickListener, which makes a
        // view clickable, so the order matters. Any watcher edit, checkbox change or target button
        // turns it on again, and so does every later repaint.
        saveButton?.isClickable = false
        saveButton?.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_greyed_button)
        saveButton?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.disabledButtonTextColor))

        // An unconfigured virtual copier gets Save enabled from the start, so it can be saved
        // without any edit.
        if (!user.isConfigured()) {
            if (user.isVirtual()) {
                enableSaveButton(saveButton)
            }
        }

        // Not cancelable by the back key or a touch outside. With dragging blocked above, the
        // sheet closes through its buttons or dismissDialogs.
        configureDialog!!.setCancelable(false)
        configureDialog!!.show()
        // Added after show, so this sheet is the stack's last entry for the loading and error
        // calls that follow.
        dialogStack.add(configureDialog!!)
    }

    /**
     * Attaches a watcher and a filter to one custom target field. A null field gets neither. The
     * watcher strips leading zeros from positive values, stores the field text as target number
     * index on copierInfo, marks the custom targets as changed and turns Save on.
     */
    private fun setupCustomTargetField(field: EditText?, index: Int, request: CTSGUpdateCopierInfoRequest, saveButton: Button?) {
        if (field != null) {
            field.addTextChangedListener(object: TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    val text = field.text.toString()
                    // Drop leading zeros from positive values
                    if (text.startsWith("0") && FormatUtils.parseDoubleSafe(text) > 0.0) {
                        // setText runs this watcher again from inside this call. The nested pass
                        // stores the trimmed text, and the outer pass then stores the same text
                        // again. trimStart removes every leading zero. Example: "05" becomes "5"
                        // and "0.5" becomes ".5".
                        field.setText(text.trimStart('0'))
                        field.setSelection(field.text.toString().length)
                    }
                    // The field text itself is passed along, not a parsed number.
                    request.copierInfo().setCustomTarget(field.text.toString(), index)
                    request.markUpdate(CTSGUpdateCopierInfoType.CUSTOM_TARGETS)
                    enableSaveButton(saveButton)
                }
            })
        }
        if (field != null) {
            field.filters = arrayOf<InputFilter>(DecimalDigitsFilter(2,2))
        }
    }

    /**
     * Refreshes only the key preview, the spot and futures status icons and Save on the open
     * configure sheet, leaving the form values alone. Returns early when no configure sheet is
     * open or the item has no request.
     */
    override fun updateApiKeyStatus(item: CopierItem) {
        val dialog = configureDialog ?: return
        val ctsgCopierItem = item.updateRequest()
        if (ctsgCopierItem == null) {
            return
        }
        val user = ctsgCopierItem.copierInfo()
        if (user == null) {
            return
        }

        val apiKeyText = dialog.findViewById<TextView>(R.id.apiKeyText)
        val spotStatusImage = dialog.findViewById<ImageView>(R.id.spotStatusImage)
        val futuresStatusImage = dialog.findViewById<ImageView>(R.id.futuresStatusImage)
        val saveButton = dialog.findViewById<Button>(R.id.saveButton)


        // An empty preview shows the not-set text. Otherwise an ellipsis follows the preview.
        // Example: a preview "ab12" shows as "ab12...".
        val apiKeyPlaceholderText = if (user.apiKeyPreview().isEmpty()) StringResources.getString(R.string.api_key_not_set) else "${user.apiKeyPreview()}..."
        apiKeyText?.text = apiKeyPlaceholderText

        if (user.isSpotApiValid()) {
            spotStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.green_tick))
        } else {
            spotStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.red_cross))
        }

        if (user.isFuturesApiValid()) {
            futuresStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.green_tick))
        } else {
            futuresStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.red_cross))
        }

        // Save is turned on whatever the spot and futures results are.
        saveButton?.isClickable = true
        saveButton?.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_positive_button)
        saveButton?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textPrimaryColor))
    }

    /**
     * A generic confirm sheet. Close and cancel both go to onCloseClick. Confirm passes the item's
     * update request, which may be null, to resetCopier. The dismiss listener takes the stack's
     * last entry off, which is this sheet as long as nothing has been opened above it.
     */
    override fun showResetCopierDialog(item: CopierItem) {
        val dialog = BottomSheetDialog(requireContext(), R.style.ModalBottomSheetDialog)
        dialog.setContentView(R.layout.sc_generic_confirm_view)
        dialog.setOnDismissListener {
            if (dialogStack.isNotEmpty()) {
                dialogStack.removeAt(dialogStack.lastIndex)
            }
        }

        val titleLabel = dialog.findViewById<TextView>(R.id.titleLabel)
        val descriptionLabel = dialog.findViewById<TextView>(R.id.descriptionLabel)
        val closeButton = dialog.findViewById<ImageView>(R.id.closeButton)
        val cancelButton = dialog.findViewById<Button>(R.id.cancelButton)
        val confirmButton = dialog.findViewById<Button>(R.id.confirmButton)


        closeButton?.setOnClickListener {
            viewModel.onCloseClick()
        }

        cancelButton?.setOnClickListener {
            viewModel.onCloseClick()
        }

        confirmButton?.setOnClickListener {
            viewModel.resetCopier(item.updateRequest())
        }

        titleLabel?.text = StringResources.getString(R.string.reset_copier)
        descriptionLabel?.text = StringResources.getString(R.string.reset_copier_confirmation_text)


        dialog.show()
        dialogStack.add(dialog)
    }

    /**
     * The same confirm layout as reset, with delete texts. Confirm passes the item's update
     * request, possibly null, to deleteCopier. The presenter decides whether the sheet under it
     * closes too.
     */
    override fun showDeleteCopierDialog(item: CopierItem) {
        val dialog = BottomSheetDialog(requireContext(), R.style.ModalBottomSheetDialog)
        dialog.setContentView(R.layout.sc_generic_confirm_view)
        dialog.setOnDismissListener {
            if (dialogStack.isNotEmpty()) {
                dialogStack.removeAt(dialogStack.lastIndex)
            }
        }

        val titleLabel = dialog.findViewById<TextView>(R.id.titleLabel)
        val descriptionLabel = dialog.findViewById<TextView>(R.id.descriptionLabel)
        val closeButton = dialog.findViewById<ImageView>(R.id.closeButton)
        val cancelButton = dialog.findViewById<Button>(R.id.cancelButton)
        val confirmButton = dialog.findViewById<Button>(R.id.confirmButton)

        closeButton?.setOnClickListener {
            viewModel.onCloseClick()
        }

        cancelButton?.setOnClickListener {
            viewModel.onCloseClick()
        }

        confirmButton?.setOnClickListener {
            viewModel.deleteCopier(item.updateRequest())
        }

        titleLabel?.text = StringResources.getString(R.string.delete_copier)
        descriptionLabel?.text = StringResources.getString(R.string.delete_copier_confirmation_text)


        dialog.show()
        dialogStack.add(dialog)
    }

    /**
     * The same confirm layout once more, for deleting the stored API keys. Confirm hands the
     * update request to deleteApiKeys. Its dismiss listener pops the last stack entry, as the
     * other confirm sheets do.
     */
    override fun showDeleteApiKeysDialog(item: CopierItem) {
        val dialog = BottomSheetDialog(requireContext(), R.style.ModalBottomSheetDialog)
        dialog.setContentView(R.layout.sc_generic_confirm_view)
        dialog.setOnDismissListener {
            if (dialogStack.isNotEmpty()) {
                dialogStack.removeAt(dialogStack.lastIndex)
            }
        }

        val titleLabel = dialog.findViewById<TextView>(R.id.titleLabel)
        val descriptionLabel = dialog.findViewById<TextView>(R.id.descriptionLabel)
        val closeButton = dialog.findViewById<ImageView>(R.id.closeButton)
        val cancelButton = dialog.findViewById<Button>(R.id.cancelButton)
        val confirmButton = dialog.findViewById<Button>(R.id.confirmButton)

        closeButton?.setOnClickListener {
            viewModel.onCloseClick()
        }

        cancelButton?.setOnClickListener {
            viewModel.onCloseClick()
        }

        confirmButton?.setOnClickListener {
            viewModel.deleteApiKeys(item.updateRequest())
        }

        titleLabel?.text = StringResources.getString(R.string.delete_api_keys)
        descriptionLabel?.text = StringResources.getString(R.string.delete_api_confirmation_text)


        dialog.show()
        dialogStack.add(dialog)
    }

    /**
     * Passes a product request from the presenter on to purchasesListener. Nothing happens when
     * the fragment was built without one.
     */
    override fun openProduct(productId: String, showReason: String) {
        purchasesListener?.onProductAction(productId, showReason)
    }

    /**
     * Covers the top sheet with its loading view, sized to that sheet's container height so the
     * overlay spans the whole form. Example: a container laid out 900 px tall gives the overlay a
     * height of 900, and a container that is not found gives 0. The cast needs the top sheet's
     * layout to hold bottomSheetLoadingView inside a RelativeLayout.
     */
    override fun showBottomSheetLoading() {
        if (dialogStack.isNotEmpty()) {
            val bsd = dialogStack.last()
            val bottomSheetLoadingView = bsd.findViewById<View>(R.id.bottomSheetLoadingView)
            val containerView = bsd.findViewById<View>(R.id.containerView)
            val params = bottomSheetLoadingView?.layoutParams as RelativeLayout.LayoutParams
            params.height = containerView?.height ?: 0
            bottomSheetLoadingView?.layoutParams = params
            bottomSheetLoadingView?.visibility = View.VISIBLE
        }
    }

    /**
     * Hides the loading view of the top sheet only. Loading views on sheets below keep whatever
     * state they had.
     */
    override fun hideBottomSheetLoading() {
        if (dialogStack.isNotEmpty()) {
            val bsd = dialogStack.last()
            val bottomSheetLoadingView = bsd.findViewById<View>(R.id.bottomSheetLoadingView)
            bottomSheetLoadingView?.visibility = View.GONE
        }
    }

    /**
     * The error goes to the top sheet; with no sheet open, it is shown in place of the list.
     */
    override fun showErrorMessage(title: String, description: String) {
        if (dialogStack.isNotEmpty()) {
            val bsd = dialogStack.last()
            val bottomSheetErrorView = bsd.findViewById<View>(R.id.bottomSheetErrorView)
            val errorTitleLabel = bsd.findViewById<TextView>(R.id.errorTitleLabel)
            val errorDescriptionLabel = bsd.findViewById<TextView>(R.id.errorDescriptionLabel)

            bottomSheetErrorView?.visibility = View.VISIBLE
            errorTitleLabel?.text = title
            errorDescriptionLabel?.text = description
        } else {
            // With no sheet open, the list is hidden and the title and description share the empty
            // view's text, separated by a newline.
            binding.channelsContainerView.visibility = View.GONE
            binding.channelsEmptyView.notFoundContainerView.visibility = View.VISIBLE
            binding.channelsEmptyView.notFoundText.text = "$title\n$description"
        }
    }

    /**
     * Only the top sheet's error view is hidden. With no sheet open, an error shown in the empty
     * view stays until showChannelList replaces it.
     */
    override fun hideErrorView() {
        if (dialogStack.isNotEmpty()) {
            val bsd = dialogStack.last()
            val bottomSheetErrorView = bsd.findViewById<View>(R.id.bottomSheetErrorView)
            bottomSheetErrorView?.visibility = View.GONE
        }
    }

    /**
     * On becoming visible, the host activity is told that a child fragment is shown. The cast
     * requires that activity to be MainRDActivity. The presenter hears every change, but only once
     * the view binding exists.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (activity != null && !hidden) {
            (activity as MainRDActivity).onChildFragmentShown()
        }

        if (::binding.isInitialized) {
            viewModel.onVisibilityChanged(hidden)
        }
    }

    /**
     * Inflates the binding, then binds the presenter to this view and to the fragment's lifecycle,
     * and passes the optional listener on before returning the root. The binding is assigned
     * first, so presenter calls made during bind can already reach the views.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentRalvoVoSgMyChannelsBinding.inflate(inflater, container, false)
        val root = binding.root
        viewModel.bind(this, lifecycle)

        viewModel.bindListener(listener)
        return root
    }

    /**
     * Public, so the nested watcher classes can call it through their fragment reference. It makes
     * the button clickable and gives it the positive background and primary text colour. A null
     * button is ignored.
     */
    fun enableSaveButton(saveButton: Button?) {
        saveButton?.isClickable = true
        saveButton?.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_positive_button)
        saveButton?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textPrimaryColor))
    }

    /**
     * An options menu for one copier. Each action button passes infoItem to its own presenter
     * handler, CopierRowBinder builds the header row, and the pause entry shows continue or pause
     * according to the item's paused state.
     */
    override fun showCopierOptionsDialog(infoItem: CTSGCopierInfoItem) {
        val dialog = BottomSheetDialog(requireContext(), R.style.ModalBottomSheetDialog)
        dialog.setContentView(R.layout.ctsg_copier_options_view)
        dialog.setOnDismissListener {
            // Removes this sheet by identity, so it leaves the stack correctly even when another
            // sheet sits above it.
            if (dialogStack.isNotEmpty() && dialogStack.contains(dialog)) {
                dialogStack.remove(dialog)
            }
        }

        val channelHeaderContainerView = dialog.findViewById<ViewGroup>(R.id.channelHeaderContainerView)
        val titleLabel = dialog.findViewById<TextView>(R.id.titleLabel)
        val userAccountImage = dialog.findViewById<ImageView>(R.id.userAccountImage)
        val alias = dialog.findViewById<TextView>(R.id.alias)
        val userApiHeader = dialog.findViewById<ViewGroup>(R.id.userApiHeader)
        val apiKeyTitle = dialog.findViewById<TextView>(R.id.apiKeyTitle)
        val apiKeyStatusTitle = dialog.findViewById<TextView>(R.id.apiKeyStatusTitle)
        val apiKeyShortValue = dialog.findViewById<TextView>(R.id.apiKeyShortValue)
        val apiKeyStatusImage = dialog.findViewById<ImageView>(R.id.apiKeyStatusImage)
        val masterLabel = dialog.findViewById<TextView>(R.id.masterLabel)
        val masterAlias = dialog.findViewById<TextView>(R.id.masterAlias)
        val masterK5LabelValue = dialog.findViewById<TextView>(R.id.masterK5LabelValue)
        val tradingModeSpotLabel = dialog.findViewById<TextView>(R.id.tradingModeSpotLabel)
        val tradingModeFuturesLabel = dialog.findViewById<TextView>(R.id.tradingModeFuturesLabel)
        val exchangeOptionsText = dialog.findViewById<TextView>(R.id.exchangeOptionsText)
        val isPausedLabel = dialog.findViewById<TextView>(R.id.isPausedLabel)
        val balancePerTradeParamValue = dialog.findViewById<TextView>(R.id.balancePerTradeParamValue)
        val leverageParamView = dialog.findViewById<ViewGroup>(R.id.leverageParamView)
        val leverageParamValue = dialog.findViewById<TextView>(R.id.leverageParamValue)
        val closeButton = dialog.findViewById<ImageView>(R.id.closeButton)
        val updateUserButton = dialog.findViewById<ViewGroup>(R.id.updateUserButton)
        val deleteUserButton = dialog.findViewById<ViewGroup>(R.id.deleteUserButton)
        val pauseUserButton = dialog.findViewById<ViewGroup>(R.id.pauseUserButton)
        val pauseUserButtonTitle = dialog.findViewById<TextView>(R.id.pauseUserButtonTitle)
        val pauseUserButtonImage = dialog.findViewById<ImageView>(R.id.pauseUserButtonImage)
        val resetUserButton = dialog.findViewById<ViewGroup>(R.id.resetUserButton)
        val openSignalsButton = dialog.findViewById<ViewGroup>(R.id.openSignalsButton)
        val closedSignalsButton = dialog.findViewById<ViewGroup>(R.id.closedSignalsButton)
        val seeChannelButton = dialog.findViewById<ViewGroup>(R.id.seeChannelButton)
        val checkMembershipButton = dialog.findViewById<ViewGroup>(R.id.checkMembershipButton)
        val checkMembershipImage = dialog.findViewById<ImageView>(R.id.checkMembershipImage)
        val chOpenSignalsButton = dialog.findViewById<ViewGroup>(R.id.chOpenSignalsButton)
        val chClosedSignalsButton = dialog.findViewById<ViewGroup>(R.id.chClosedSignalsButton)
        val exchangeOptionsContainer = dialog.findViewById<ViewGroup>(R.id.exchangeOptionsContainer)
        val openOrdersButton = dialog.findViewById<ViewGroup>(R.id.openOrdersButton)
        val closedOrdersButton = dialog.findViewById<ViewGroup>(R.id.closedOrdersButton)
        val showWalletButton = dialog.findViewById<ViewGroup>(R.id.showWalletButton)
        val positionsButton = dialog.findViewById<ViewGroup>(R.id.positionsButton)
        val tradeButton = dialog.findViewById<ViewGroup>(R.id.tradeButton)


        closeButton?.setOnClickListener {
            viewModel.onCloseClick()
        }

        updateUserButton?.setOnClickListener {
            viewModel.onUpdateCopierClick(infoItem)
        }

        deleteUserButton?.setOnClickListener {
            viewModel.onDeleteCopierOptionClick(infoItem)
        }

        pauseUserButton?.setOnClickListener {
            viewModel.onPauseCopierClick(infoItem)
        }

        resetUserButton?.setOnClickListener {
            viewModel.onResetCopierOptionClick(infoItem)
        }

        resetUserButton?.setOnClickListener {
            viewModel.onResetCopierOptionClick(infoItem)
        }

        openSignalsButton?.setOnClickListener {
            viewModel.openSignals(infoItem)
        }

        closedSignalsButton?.setOnClickListener {
            viewModel.onClosedSignalsClick(infoItem)
        }

        seeChannelButton?.setOnClickListener {
            viewModel.onSeeChannelClick(infoItem)
        }

        checkMembershipButton?.setOnClickListener {
            viewModel.onCheckMembershipClick(infoItem)
        }

        chOpenSignalsButton?.setOnClickListener {
            viewModel.onChannelOpenSignalsClick(infoItem)
        }

        chClosedSignalsButton?.setOnClickListener {
            viewModel.onChannelClosedSignalsClick(infoItem)
        }

        openOrdersButton?.setOnClickListener {
            viewModel.onOpenOrdersClick(infoItem)
        }

        closedOrdersButton?.setOnClickListener {
            viewModel.onClosedOrdersClick(infoItem)
        }

        showWalletButton?.setOnClickListener {
            viewModel.onShowWalletClick(infoItem)
        }

        positionsButton?.setOnClickListener {
            viewModel.onPositionsClick(infoItem)
        }

        tradeButton?.setOnClickListener {
            viewModel.onTradeClick(infoItem)
        }


        titleLabel?.text = StringResources.getString(R.string.copier_options)

        // Fills the exchange name into the localised format string. context?.let skips this when
        // the fragment is no longer attached.
        context?.let { ctx ->
            exchangeOptionsText?.text = String.format(ctx.getString(R.string.exchange_options), "Bitget")
        }

        // Virtual copiers hide the exchange actions with INVISIBLE, which keeps their space in the
        // layout, unlike GONE.
        if (infoItem.isVirtual()) {
            exchangeOptionsContainer?.visibility = View.INVISIBLE
        } else {
            exchangeOptionsContainer?.visibility = View.VISIBLE
        }

        if (infoItem.isPaused()) {
            isPausedLabel?.visibility = View.VISIBLE
            isPausedLabel?.text = "(${StringResources.getString(R.string.paused)})"
            pauseUserButtonTitle?.text = StringResources.getString(R.string.continue_text)
            pauseUserButtonImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_continue))
        } else {
            isPausedLabel?.visibility = View.GONE
            pauseUserButtonTitle?.text = StringResources.getString(R.string.pause)
            pauseUserButtonImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_pause))
        }

        // The membership button shows only when the item needs a check, with the channel image
        // when the channel has one.
        if (infoItem.needsMembershipCheck()) {
            checkMembershipButton?.visibility = View.VISIBLE
            if (infoItem.channel().hasImage() && checkMembershipImage != null) {
                Glide.with(requireContext())
                    .load(FormatUtils.resolveImageUrl(infoItem.channel().imagePath()))
                    .apply(RequestOptions.bitmapTransform(RoundedCorners(6)))
                    .into(checkMembershipImage)
            }
        } else {
            checkMembershipButton?.visibility = View.GONE
        }

        // The header row is inflated without a parent and handed to CopierRowBinder. The binder
        // calls onRowAttached with the view to add, and that add runs on the UI thread through the
        // activity. The add is skipped when the activity is gone.
        val inflater = requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.ctsg_copier_info_row2, null)
        CopierRowBinder.bind(
            view,
            requireContext(),
            infoItem,
            true,
            object: CopierRowBinder.Companion.RowListener {
                override fun onRowAttached(containerView: View) {
                    activity?.runOnUiThread {
                        channelHeaderContainerView?.addView(containerView)
                    }
                }

                override fun onSelect(item: CTSGCopierInfoItem) {
                    viewModel.selectChannel(item)
                }

                override fun onOpenSignals(item: CTSGCopierInfoItem) {
                    viewModel.openSignals(item)
                }
            })

        // Added to the stack after show, then expanded, so the whole menu shows at once.
        dialog.show()
        dialogStack.add(dialog)
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Hides all nine target containers and both extra rows, then shows the first tgNum containers.
     * Row 2 appears from four targets and row 3 from seven. Example: tgNum 5 shows containers 1 to
     * 5 and row 2. Zero or less shows nothing, and values above nine show all nine.
     */
    private fun showTargetGroups(
        tgNum: Int,
        customTGValue1Container: ViewGroup?,
        customTGValue2Container: ViewGroup?,
        customTGValue3Container: ViewGroup?,
        customTGValue4Container: ViewGroup?,
        customTGValue5Container: ViewGroup?,
        customTGValue6Container: ViewGroup?,
        customTGValue7Container: ViewGroup?,
        customTGValue8Container: ViewGroup?,
        customTGValue9Container: ViewGroup?,
        tgToUseTGValuesRow2: ViewGroup?,
        tgToUseTGValuesRow3: ViewGroup?
    ) {

        customTGValue1Container?.visibility = View.GONE
        customTGValue2Container?.visibility = View.GONE
        customTGValue3Container?.visibility = View.GONE
        customTGValue4Container?.visibility = View.GONE
        customTGValue5Container?.visibility = View.GONE
        customTGValue6Container?.visibility = View.GONE
        customTGValue7Container?.visibility = View.GONE
        customTGValue8Container?.visibility = View.GONE
        customTGValue9Container?.visibility = View.GONE
        tgToUseTGValuesRow2?.visibility = View.GONE
        tgToUseTGValuesRow3?.visibility = View.GONE

        if (tgNum > 0) {
            customTGValue1Container?.visibility = View.VISIBLE
        }

        if (tgNum > 1) {
            customTGValue2Container?.visibility = View.VISIBLE
        }

        if (tgNum > 2) {
            customTGValue3Container?.visibility = View.VISIBLE
        }

        if (tgNum > 3) {
            customTGValue4Container?.visibility = View.VISIBLE
            tgToUseTGValuesRow2?.visibility = View.VISIBLE
        }

        if (tgNum > 4) {
            customTGValue5Container?.visibility = View.VISIBLE
        }

        if (tgNum > 5) {
            customTGValue6Container?.visibility = View.VISIBLE
        }

        if (tgNum > 6) {
            customTGValue7Container?.visibility = View.VISIBLE
            tgToUseTGValuesRow3?.visibility = View.VISIBLE
        }

        if (tgNum > 7) {
            customTGValue8Container?.visibility = View.VISIBLE
        }

        if (tgNum > 8) {
            customTGValue9Container?.visibility = View.VISIBLE
        }

    }

    /**
     * Repaints the open configure sheet from the request's current types and copierInfo. It also
     * writes to the model: the unused balance, stop-loss and leverage values are zeroed, custom
     * targets are cleared for channel targets, updateLeverage is set, and stop loss and targets
     * are marked as changed. Setting field text here runs the watchers attached in
     * showConfigureCopierDialog.
     */
    fun updateConfigureCopierDialog(item: CopierItem) {
        val dialog = configureDialog ?: return
        val ctsgCopierItem = item.updateRequest()
        if (ctsgCopierItem == null) {
            return
        }
        val user = ctsgCopierItem.copierInfo()
        if (user == null) {
            return
        }

        val accountAliasTextField = dialog.findViewById<TextView>(R.id.accountAliasTextField)
        val spotButton = dialog.findViewById<ViewGroup>(R.id.spotButton)
        val spotButtonLabel = dialog.findViewById<TextView>(R.id.spotButtonLabel)
        val futuresButton = dialog.findViewById<ViewGroup>(R.id.futuresButton)
        val futuresButtonLabel = dialog.findViewById<TextView>(R.id.futuresButtonLabel)
        val masterUserValueView = dialog.findViewById<ViewGroup>(R.id.masterUserValueView)
        val masterAlias = dialog.findViewById<TextView>(R.id.masterAlias)
        val masterK5LabelValue = dialog.findViewById<TextView>(R.id.masterK5LabelValue)
        val masterUserEmptyView = dialog.findViewById<ViewGroup>(R.id.masterUserEmptyView)
        val isPauseEnabledCheckBox = dialog.findViewById<AppCompatCheckBox>(R.id.isPauseEnabledCheckBox)
        val virtualLabel = dialog.findViewById<TextView>(R.id.virtualLabel)
        val virtualCopyDislaimerContainer = dialog.findViewById<ViewGroup>(R.id.virtualCopyDislaimerContainer)

        val balanceFixedButton = dialog.findViewById<ViewGroup>(R.id.balanceFixedButton)
        val balanceFixedButtonLabel = dialog.findViewById<TextView>(R.id.balanceFixedButtonLabel)
        val balanceCustomPercButton = dialog.findViewById<ViewGroup>(R.id.balanceCustomPercButton)
        val balanceCustomPercButtonLabel = dialog.findViewById<TextView>(R.id.balanceCustomPercButtonLabel)
        val fixedBalanceValueContainer = dialog.findViewById<ViewGroup>(R.id.fixedBalanceValueContainer)
        val fixedBalanceField = dialog.findViewById<EditText>(R.id.fixedBalanceField)
        val customBalanceValueContainer = dialog.findViewById<ViewGroup>(R.id.customBalanceValueContainer)
        val customBalanceField = dialog.findViewById<EditText>(R.id.customBalanceField)
        val disableBalanceToUseView = dialog.findViewById<View>(R.id.disableBalanceToUseView)

        val defaultSLView = dialog.findViewById<ViewGroup>(R.id.defaultSLView)
        val disableSLToUseView = dialog.findViewById<View>(R.id.disableSLToUseView)
        val disableSlToBreakEvenView = dialog.findViewById<View>(R.id.disableSlToBreakEvenView)

        val disableIncreaseToMinTradeView = dialog.findViewById<View>(R.id.disableIncreaseToMinTradeView)

        val disableCloseOppositeSignalView = dialog.findViewById<View>(R.id.disableCloseOppositeSignalView)
        val customTgView = dialog.findViewById<ViewGroup>(R.id.customTgView)
        val disableTGToUseView = dialog.findViewById<View>(R.id.disableTGToUseView)

        val slChannelButton = dialog.findViewById<ViewGroup>(R.id.slChannelButton)
        val slChannelButtonLabel = dialog.findViewById<TextView>(R.id.slChannelButtonLabel)
        val slCustomButton = dialog.findViewById<ViewGroup>(R.id.slCustomButton)
        val slCustomButtonLabel = dialog.findViewById<TextView>(R.id.slCustomButtonLabel)
        val channelSLValueContainer = dialog.findViewById<ViewGroup>(R.id.channelSLValueContainer)
        val customSLValueContainer = dialog.findViewById<ViewGroup>(R.id.customSLValueContainer)
        val customSLField = dialog.findViewById<EditText>(R.id.customSLField)
        val tgChannelButton = dialog.findViewById<ViewGroup>(R.id.tgChannelButton)
        val tgChannelButtonLabel = dialog.findViewById<TextView>(R.id.tgChannelButtonLabel)
        val tgCustomButton = dialog.findViewById<ViewGroup>(R.id.tgCustomButton)
        val tgCustomButtonLabel = dialog.findViewById<TextView>(R.id.tgCustomButtonLabel)
        val channelTGValueContainer = dialog.findViewById<ViewGroup>(R.id.channelTGValueContainer)
        val customTGValueContainer = dialog.findViewById<ViewGroup>(R.id.customTGValueContainer)
        val customTGField = dialog.findViewById<EditText>(R.id.customTGField)

        val tgToUseTGValuesContainer = dialog.findViewById<ViewGroup>(R.id.tgToUseTGValuesContainer)
        val customTG1Field = dialog.findViewById<EditText>(R.id.customTG1Field)
        val customTG2Field = dialog.findViewById<EditText>(R.id.customTG2Field)
        val customTG3Field = dialog.findViewById<EditText>(R.id.customTG3Field)
        val customTG4Field = dialog.findViewById<EditText>(R.id.customTG4Field)
        val customTG5Field = dialog.findViewById<EditText>(R.id.customTG5Field)
        val customTG6Field = dialog.findViewById<EditText>(R.id.customTG6Field)
        val customTG7Field = dialog.findViewById<EditText>(R.id.customTG7Field)
        val customTG8Field = dialog.findViewById<EditText>(R.id.customTG8Field)
        val customTG9Field = dialog.findViewById<EditText>(R.id.customTG9Field)
        val disableMaxOpenView = dialog.findViewById<View>(R.id.disableMaxOpenView)

        val maxOpenFiatField = dialog.findViewById<EditText>(R.id.maxOpenFiatField)
        val maxTargetsView = dialog.findViewById<ViewGroup>(R.id.maxTargetsView)
        val maxTargetsField = dialog.findViewById<EditText>(R.id.maxTargetsField)

        val maxOpenPositionsView = dialog.findViewById<ViewGroup>(R.id.maxOpenPositionsView)
        val maxOpenPositionsField = dialog.findViewById<EditText>(R.id.maxOpenPositionsField)

        val maxDailyPositionsView = dialog.findViewById<ViewGroup>(R.id.maxDailyPositionsView)
        val maxDailyPositionsField = dialog.findViewById<EditText>(R.id.maxDailyPositionsField)

        val maxLossFiatView = dialog.findViewById<ViewGroup>(R.id.maxLossFiatView)
        val maxLossFiatField = dialog.findViewById<EditText>(R.id.maxLossFiatField)

        val maxLossPositionFiatField = dialog.findViewById<EditText>(R.id.maxLossPositionFiatField)
        val maxDailyInvestView = dialog.findViewById<ViewGroup>(R.id.maxDailyInvestView)
        val maxDailyInvestField = dialog.findViewById<EditText>(R.id.maxDailyInvestField)
        val slBreakEvenView = dialog.findViewById<ViewGroup>(R.id.slBreakEvenView)
        val slBreakEvenCheckBox = dialog.findViewById<AppCompatCheckBox>(R.id.slBreakEvenCheckBox)

        val leverageToUseView = dialog.findViewById<ViewGroup>(R.id.leverageToUseView)
        val leverageFixedButton = dialog.findViewById<ViewGroup>(R.id.leverageFixedButton)
        val leverageFixedButtonLabel = dialog.findViewById<TextView>(R.id.leverageFixedButtonLabel)
        val leverageMasterButton = dialog.findViewById<ViewGroup>(R.id.leverageMasterButton)
        val leverageMasterButtonLabel = dialog.findViewById<TextView>(R.id.leverageMasterButtonLabel)
        val leverageCurrentButton = dialog.findViewById<ViewGroup>(R.id.leverageCurrentButton)
        val leverageCurrentButtonLabel = dialog.findViewById<TextView>(R.id.leverageCurrentButtonLabel)
        val disableLeverageToUseView = dialog.findViewById<View>(R.id.disableLeverageToUseView)
        val fixedLeverageValueContainer = dialog.findViewById<ViewGroup>(R.id.fixedLeverageValueContainer)
        val fixedLeverageField = dialog.findViewById<EditText>(R.id.fixedLeverageField)
        val currentLeverageValueContainer = dialog.findViewById<ViewGroup>(R.id.currentLeverageValueContainer)

        val increaseToMinTradeView = dialog.findViewById<ViewGroup>(R.id.increaseToMinTradeView)
        val increaseToMinTradeCheckBox = dialog.findViewById<AppCompatCheckBox>(R.id.increaseToMinTradeCheckBox)

        val closeOppositeSignalView = dialog.findViewById<ViewGroup>(R.id.closeOppositeSignalView)
        val closeOppositeSignalCheckBox = dialog.findViewById<AppCompatCheckBox>(R.id.closeOppositeSignalCheckBox)

        val showAdvancedParamsButton = dialog.findViewById<ViewGroup>(R.id.showAdvancedParamsButton)

        val apiKeyContainerView = dialog.findViewById<ViewGroup>(R.id.apiKeyContainerView)
        val masterApiContainer = dialog.findViewById<ViewGroup>(R.id.masterApiContainer)
        val apiKeySeparatorView = dialog.findViewById<View>(R.id.apiKeySeparatorView)

        val apiKeyText = dialog.findViewById<TextView>(R.id.apiKeyText)
        val spotStatusImage = dialog.findViewById<ImageView>(R.id.spotStatusImage)
        val futuresStatusImage = dialog.findViewById<ImageView>(R.id.futuresStatusImage)
        val deleteApiKeysButton = dialog.findViewById<TextView>(R.id.deleteApiKeysButton)
        val saveButton = dialog.findViewById<Button>(R.id.saveButton)

        // The listener is set again on every repaint, replacing the previous one. Each tap shows
        // or hides the nine advanced sections together, based on whether the first one is
        // currently visible.
        showAdvancedParamsButton?.setOnClickListener {
            toggleGroupVisibility(
                maxOpenPositionsView,
                defaultSLView,
                customTgView,
                maxTargetsView,
                maxDailyPositionsView,
                maxDailyInvestView,
                slBreakEvenView,
                increaseToMinTradeView,
                closeOppositeSignalView,
                it
            )
        }

        val apiKeyPlaceholderText = if (user.apiKeyPreview().isEmpty()) StringResources.getString(R.string.api_key_not_set) else "${user.apiKeyPreview()}..."
        apiKeyText?.text = apiKeyPlaceholderText

        if (user.isSpotApiValid()) {
            spotStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.green_tick))
        } else {
            spotStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.red_cross))
        }

        if (user.isFuturesApiValid()) {
            futuresStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.green_tick))
        } else {
            futuresStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.red_cross))
        }

        // The delete-keys action appears only when a key preview exists.
        if (user.apiKeyPreview().isNotEmpty()) {
            deleteApiKeysButton?.visibility = View.VISIBLE
        } else {
            deleteApiKeysButton?.visibility = View.GONE
        }

        // Every repaint leaves Save enabled, even right after the greying in
        // showConfigureCopierDialog once the user changes a type.
        saveButton?.isClickable = true
        saveButton?.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_positive_button)
        saveButton?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textPrimaryColor))

        val channel = user.channel()
        // The master user view is always shown here and its empty view hidden, with the channel's
        // k5Value as the label value.
        masterUserValueView?.visibility = View.VISIBLE
        masterUserEmptyView?.visibility = View.GONE
        masterK5LabelValue?.text = channel.k5Value()
        isPauseEnabledCheckBox?.isChecked = user.isPaused()

        // The spot/futures segmented control highlights spot whenever spot is enabled and futures
        // otherwise. With both flags set, spot still shows as selected.
        if (user.isSpotEnabled()) {
            spotButton?.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_selected_left_section_button_2)
            spotButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textPrimaryColor))
            futuresButton?.background = null
            futuresButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textSecondaryColor))
        } else {
            spotButton?.background = null
            spotButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textSecondaryColor))
            futuresButton?.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_selected_right_section_button_2)
            futuresButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textPrimaryColor))
        }

        // For a virtual copier, overlay views cover the main settings and report taps to the
        // presenter's disabled-click handlers, and the API key sections become invisible. The
        // three checkbox overlays get no click handler. The handlers are set again on each
        // repaint.
        if (user.isVirtual()) {
            virtualLabel?.visibility = View.VISIBLE
            virtualCopyDislaimerContainer?.visibility = View.VISIBLE

            disableMaxOpenView?.visibility = View.VISIBLE
            disableBalanceToUseView?.visibility = View.VISIBLE
            disableSLToUseView?.visibility = View.VISIBLE
            disableTGToUseView?.visibility = View.VISIBLE
            disableLeverageToUseView?.visibility = View.VISIBLE

            disableSlToBreakEvenView?.visibility = View.VISIBLE
            disableIncreaseToMinTradeView?.visibility = View.VISIBLE
            disableCloseOppositeSignalView?.visibility = View.VISIBLE

            apiKeyContainerView?.visibility = View.INVISIBLE
            masterApiContainer?.visibility = View.INVISIBLE
            apiKeySeparatorView?.visibility = View.INVISIBLE

            disableMaxOpenView?.setOnClickListener {
                viewModel.onDisabledMaxOpenClick()
            }

            disableBalanceToUseView?.setOnClickListener {
                viewModel.onDisabledBalanceClick()
            }

            disableSLToUseView?.setOnClickListener {
                viewModel.onDisabledStopLossClick()
            }

            disableTGToUseView?.setOnClickListener {
                viewModel.onDisabledTargetsClick()
            }

            disableLeverageToUseView?.setOnClickListener {
                viewModel.onDisabledLeverageClick()
            }
        } else {
            virtualLabel?.visibility = View.GONE
            virtualCopyDislaimerContainer?.visibility = View.GONE

            disableMaxOpenView?.visibility = View.GONE
            disableBalanceToUseView?.visibility = View.GONE
            disableSLToUseView?.visibility = View.GONE
            disableTGToUseView?.visibility = View.GONE
            disableLeverageToUseView?.visibility = View.GONE

            disableSlToBreakEvenView?.visibility = View.GONE
            disableIncreaseToMinTradeView?.visibility = View.GONE
            disableCloseOppositeSignalView?.visibility = View.GONE

            apiKeyContainerView?.visibility = View.VISIBLE
            masterApiContainer?.visibility = View.VISIBLE
            apiKeySeparatorView?.visibility = View.VISIBLE

        }

        // Each balance mode zeroes the other mode's value on copierInfo, so after a repaint in
        // either mode at most one of the two is non-zero. Example: fixed chosen with 25 stored as
        // the percentage sets the percentage to 0 and fills the field from fiatPerTrade. Any other
        // type changes nothing.
        when (ctsgCopierItem.balanceType()) {
            CTSGCopierBalanceType.BALANCE_FIXED -> {
                balanceFixedButton?.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_selected_left_section_button_2)
                balanceFixedButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textPrimaryColor))
                balanceCustomPercButton?.background = null
                balanceCustomPercButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textSecondaryColor))
                fixedBalanceValueContainer?.visibility = View.VISIBLE
                customBalanceValueContainer?.visibility = View.GONE
                user.setBalancePercentage(0.0)
                fixedBalanceField?.setText(FormatUtils.formatPlainValue(user.fiatPerTrade()))
            }
            CTSGCopierBalanceType.BALANCE_PERC -> {
                balanceFixedButton?.background = null
                balanceFixedButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textSecondaryColor))
                balanceCustomPercButton?.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_selected_right_section_button_2)
                balanceCustomPercButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textPrimaryColor))
                fixedBalanceValueContainer?.visibility = View.GONE
                customBalanceValueContainer?.visibility = View.VISIBLE
                user.setFiatPerTrade(0.0)
                customBalanceField?.setText(FormatUtils.formatPlainValue(user.balancePercentage()))
            }
            else -> {
            }
        }

        // These setText calls run the limit watchers, which mark each limit as changed and parse
        // the formatted value back into copierInfo.
        maxOpenFiatField?.setText(FormatUtils.formatPlainValue(user.maxOpenFiat()))
        maxTargetsField?.setText(FormatUtils.formatIntegerPlain(user.maxTargets()))
        maxOpenPositionsField?.setText(FormatUtils.formatIntegerPlain(user.maxOpenPositions()))
        maxDailyPositionsField?.setText(FormatUtils.formatIntegerPlain(user.maxDailyPositions()))
        maxLossFiatField?.setText(FormatUtils.formatPlainValue(user.maxLossFiat()))
        maxLossPositionFiatField?.setText(FormatUtils.formatPlainValue(user.maxLossPositionFiat()))
        maxDailyInvestField?.setText(FormatUtils.formatPlainValue(user.maxDailyInvest()))

        // Both stop-loss branches mark DEFAULT_STOP_LOSS. The channel branch also zeroes the
        // custom value, and the custom branch writes it into the field, which runs
        // DefaultStopLossWatcher.
        when (ctsgCopierItem.slType()) {
            CTSGCopierSLType.CHANNEL -> {
                slChannelButton?.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_selected_left_section_button_2)
                slChannelButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textPrimaryColor))
                slCustomButton?.background = null
                slCustomButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textSecondaryColor))
                channelSLValueContainer?.visibility = View.VISIBLE
                customSLValueContainer?.visibility = View.GONE
                user.setCustomStopLoss(0.0)
                item.updateRequest()?.markUpdate(CTSGUpdateCopierInfoType.DEFAULT_STOP_LOSS)
            }
            CTSGCopierSLType.CUSTOM -> {
                slChannelButton?.background = null
                slChannelButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textSecondaryColor))
                slCustomButton?.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_selected_right_section_button_2)
                slCustomButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textPrimaryColor))
                channelSLValueContainer?.visibility = View.GONE
                customSLValueContainer?.visibility = View.VISIBLE
                customSLField?.setText(FormatUtils.formatPlainValue(user.customStopLoss()))
                item.updateRequest()?.markUpdate(CTSGUpdateCopierInfoType.DEFAULT_STOP_LOSS)
            }
            else -> {
            }
        }

        // The custom branch fills all nine target fields even when fewer are in use.
        // showTargetGroups, not this method, decides which of them are visible. Each fill runs
        // that field's watcher, which stores the text back as the same target.
        when (ctsgCopierItem.tgType()) {
            CTSGCopierTGType.CHANNEL -> {
                tgChannelButton?.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_selected_left_section_button_2)
                tgChannelButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textPrimaryColor))
                tgCustomButton?.background = null
                tgCustomButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textSecondaryColor))
                channelTGValueContainer?.visibility = View.VISIBLE
                customTGValueContainer?.visibility = View.GONE
                tgToUseTGValuesContainer?.visibility = View.GONE
                user.setCustomTargets("")
                item.updateRequest()?.markUpdate(CTSGUpdateCopierInfoType.CUSTOM_TARGETS)
            }
            CTSGCopierTGType.CUSTOM -> {
                tgChannelButton?.background = null
                tgChannelButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textSecondaryColor))
                tgCustomButton?.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_selected_right_section_button_2)
                tgCustomButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textPrimaryColor))
                channelTGValueContainer?.visibility = View.GONE
                customTGValueContainer?.visibility = View.VISIBLE
                tgToUseTGValuesContainer?.visibility = View.VISIBLE

                customTGField?.setText(FormatUtils.formatIntegerPlain(user.customTargetsCount()))

                customTG1Field?.setText(FormatUtils.formatPlainValue(user.customTarget(1)))
                customTG2Field?.setText(FormatUtils.formatPlainValue(user.customTarget(2)))
                customTG3Field?.setText(FormatUtils.formatPlainValue(user.customTarget(3)))
                customTG4Field?.setText(FormatUtils.formatPlainValue(user.customTarget(4)))
                customTG5Field?.setText(FormatUtils.formatPlainValue(user.customTarget(5)))
                customTG6Field?.setText(FormatUtils.formatPlainValue(user.customTarget(6)))
                customTG7Field?.setText(FormatUtils.formatPlainValue(user.customTarget(7)))
                customTG8Field?.setText(FormatUtils.formatPlainValue(user.customTarget(8)))
                customTG9Field?.setText(FormatUtils.formatPlainValue(user.customTarget(9)))
                item.updateRequest()?.markUpdate(CTSGUpdateCopierInfoType.CUSTOM_TARGETS)
            }
            else -> {
            }
        }


        // Fixed shows the value field and keeps updateLeverage on. Master hides both value views,
        // zeroes the fixed value and keeps it on. Current shows the current-leverage view, zeroes
        // the fixed value and turns updateLeverage off.
        when (ctsgCopierItem.leverageType()) {
            CTSGCopierLeverageType.LEVERAGE_FIXED -> {
                leverageFixedButton?.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_selected_left_section_button_2)
                leverageFixedButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textPrimaryColor))
                leverageMasterButton?.background = null
                leverageMasterButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textSecondaryColor))
                leverageCurrentButton?.background = null
                leverageCurrentButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textSecondaryColor))
                fixedLeverageValueContainer?.visibility = View.VISIBLE
                currentLeverageValueContainer?.visibility = View.GONE
                fixedLeverageField?.setText(FormatUtils.formatPlainValue(user.fixedLeverage()))
                user.setUpdateLeverage(true)
            }
            CTSGCopierLeverageType.LEVERAGE_MASTER -> {
                leverageFixedButton?.background = null
                leverageFixedButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textSecondaryColor))
                // The master button is the middle segment when the current button is visible and
                // the right end otherwise, so its selected background takes the matching rounded
                // shape.
                if (leverageCurrentButton?.visibility == View.VISIBLE) {
                    leverageMasterButton?.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_selected_center_section_button_2)
                } else {
                    leverageMasterButton?.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_selected_right_section_button_2)
                }

                leverageMasterButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textPrimaryColor))
                leverageCurrentButton?.background = null
                leverageCurrentButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textSecondaryColor))
                fixedLeverageValueContainer?.visibility = View.GONE
                currentLeverageValueContainer?.visibility = View.GONE
                user.setFixedLeverage(0.0)
                user.setUpdateLeverage(true)
            }
            CTSGCopierLeverageType.LEVERAGE_CURRENT -> {
                leverageFixedButton?.background = null
                leverageFixedButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textSecondaryColor))
                leverageMasterButton?.background = null
                leverageMasterButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textSecondaryColor))
                leverageCurrentButton?.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_selected_right_section_button_2)
                leverageCurrentButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textPrimaryColor))
                fixedLeverageValueContainer?.visibility = View.GONE
                currentLeverageValueContainer?.visibility = View.VISIBLE
                user.setFixedLeverage(0.0)
                user.setUpdateLeverage(false)
            }
            else -> {
            }
        }


        // Leverage settings show only when futures is enabled, the same rule the futures checkbox
        // handler applies.
        if (user.isFuturesEnabled()) {
            leverageToUseView?.visibility = View.VISIBLE
        } else {
            leverageToUseView?.visibility = View.GONE
        }
    }

    /**
     * Uses group1's visibility as the state for all nine groups. Visible means hide them all.
     * Anything else, including a null group1, means show them all. Example: with group1 GONE, a
     * single tap makes every group VISIBLE.
     */
    private fun toggleGroupVisibility(
        group1: ViewGroup?,
        group2: ViewGroup?,
        group3: ViewGroup?,
        group4: ViewGroup?,
        group5: ViewGroup?,
        group6: ViewGroup?,
        group7: ViewGroup?,
        group8: ViewGroup?,
        group9: ViewGroup?,
        button: View?
    ) {
        val show = group1?.visibility == View.VISIBLE
        val vis = if (show) View.GONE else View.VISIBLE
        group2?.visibility = vis
        group3?.visibility = vis
        group1?.visibility = vis
        group4?.visibility = vis
        group5?.visibility = vis
        group6?.visibility = vis
        group7?.visibility = vis
        group8?.visibility = vis
        group9?.visibility = vis
    }

    private fun setGroupVisible(view: ViewGroup?, visible: Boolean) {
        view?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Shows the loading overlay over the fragment's own loading container, not over a sheet.
     * showBottomSheetLoading covers sheets.
     */
    override fun showLoadingOverlay(loadingText: String?) {
        LoadingOverlay.show(binding.loadingView.containerView)
    }

    override fun hideLoadingOverlay() {
        LoadingOverlay.hide(binding.loadingView.containerView)
    }

    /**
     * A list sheet. The options and the selected index go into SelectorAdapter, and each chosen
     * option reaches callback as Any?, which the caller must cast back. This method does not
     * dismiss the sheet when an option is chosen. Close goes through the presenter.
     */
    override fun showSelector(title: String, options: ArrayList<*>, selectedIndex: Int, callback: ((Any?) -> Unit)?) {
        var optionsAdapter: SelectorAdapter? = null
        val dialog = BottomSheetDialog(requireContext(), R.style.ModalBottomSheetDialog)
        dialog.setContentView(R.layout.sc_selector_detail_view)
        // Pops the last stack entry, which is this sheet unless another one has been opened over
        // it.
        dialog.setOnDismissListener {
            if (dialogStack.isNotEmpty()) {
                dialogStack.removeAt(dialogStack.lastIndex)
            }
        }

        val titleLabel = dialog.findViewById<TextView>(R.id.titleLabel)
        val closeButton = dialog.findViewById<ImageView>(R.id.closeButton)
        val selectorRecyclerView = dialog.findViewById<RecyclerView>(R.id.selectorRecyclerView)

        closeButton?.setOnClickListener {
            viewModel.onCloseClick()
        }

        titleLabel?.text = title

        optionsAdapter = SelectorAdapter(requireContext(), options, selectedIndex)
        optionsAdapter.setListener(object: SelectorAdapter.SelectorAdapterListener {
            override fun onOptionSelected(option: Any?) {
                callback?.invoke(option)
            }
        })
        selectorRecyclerView?.setHasFixedSize(true)
        selectorRecyclerView?.adapter = optionsAdapter

        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        selectorRecyclerView?.layoutManager = layoutManager

        dialog.show()
        dialogStack.add(dialog)
    }

    /**
     * Writes the credentials into the key sheet and resets its status to not checked, hiding any
     * earlier error or permission results. The sheet is opened first when none is open.
     */
    override fun showApiCredentials(apiCredentials: APICredentials) {
        // Opening the sheet sets apiKeyDialog, so the lookups below find the new sheet's fields.
        if (apiKeyDialog == null) {
            openApiKeyDialog()
        }
        val apiKeyTextField = apiKeyDialog?.findViewById<EditText>(R.id.apiKeyTextField)
        val apiSecretTextField = apiKeyDialog?.findViewById<EditText>(R.id.apiSecretTextField)
        val apiPassphraseTextField = apiKeyDialog?.findViewById<EditText>(R.id.apiPassphraseTextField)
        val apiKeyGeneralStatus = apiKeyDialog?.findViewById<TextView>(R.id.apiKeyGeneralStatus)
        val apiKeyGeneralStatusImage = apiKeyDialog?.findViewById<ImageView>(R.id.apiKeyGeneralStatusImage)
        val apiErrorContainer = apiKeyDialog?.findViewById<View>(R.id.apiErrorContainer)
        val apiPermissionsContainer = apiKeyDialog?.findViewById<View>(R.id.apiPermissionsContainer)

        // Setting each text runs the saveOnEdit watcher, so Save ends up enabled once the
        // credentials are shown.
        apiKeyTextField?.setText(apiCredentials.apiKey)
        apiSecretTextField?.setText(apiCredentials.apiSecret)
        apiPassphraseTextField?.setText(apiCredentials.passphrase)

        // The status goes back to not checked with a cross until showApiPermissions reports a
        // result.
        apiKeyGeneralStatus?.text = StringResources.getString(R.string.not_checked_api_keys_message)
        apiKeyGeneralStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.red_cross))
        apiErrorContainer?.visibility = View.GONE
        apiPermissionsContainer?.visibility = View.GONE
    }

    /**
     * The credentials sheet: key, secret and passphrase (each with paste), cancel and save. Save
     * hands the typed keys to the presenter to be checked and kept; editing a field turns Save back on.
     */
    private fun openApiKeyDialog() {
        val dialog = BottomSheetDialog(requireContext(), R.style.ModalBottomSheetDialog)
        dialog.setContentView(R.layout.sc_check_credentials_view)
        // The sheet is removed by identity and the field is cleared, so the next
        // showApiCredentials opens a new sheet.
        dialog.setOnDismissListener {
            dialogStack.remove(dialog)
            apiKeyDialog = null
        }
        val titleLabel = dialog.findViewById<TextView>(R.id.titleLabel)
        val closeButton = dialog.findViewById<ImageView>(R.id.closeButton)
        val cancelButton = dialog.findViewById<Button>(R.id.cancelButton)
        val saveButton = dialog.findViewById<Button>(R.id.saveButton)
        val apiKeyTextField = dialog.findViewById<EditText>(R.id.apiKeyTextField)
        val apiSecretTextField = dialog.findViewById<EditText>(R.id.apiSecretTextField)
        val apiPassphraseTextField = dialog.findViewById<EditText>(R.id.apiPassphraseTextField)
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Paste takes the first clipboard item as text. With no clip on the clipboard, the field
        // is set to an empty string.
        val paste = { field: EditText? -> field?.setText(clipboard.primaryClip?.getItemAt(0)?.coerceToText(requireContext()) ?: "") }
        dialog.findViewById<TextView>(R.id.apiKeyPasteButton)?.setOnClickListener { paste(apiKeyTextField) }
        dialog.findViewById<TextView>(R.id.apiSecretPasteButton)?.setOnClickListener { paste(apiSecretTextField) }
        dialog.findViewById<TextView>(R.id.apiPassphrasePasteButton)?.setOnClickListener { paste(apiPassphraseTextField) }
        // As the my-copies and Bk key sheets: an edit turns Save back on after a check greyed it.
        val saveOnEdit = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { enableSaveButton(saveButton) }
        }
        listOf(apiKeyTextField, apiSecretTextField, apiPassphraseTextField).forEach { it?.addTextChangedListener(saveOnEdit) }
        titleLabel?.text = StringResources.getString(R.string.configure_api_keys)
        closeButton?.setOnClickListener { viewModel.onCloseClick() }
        cancelButton?.setOnClickListener { viewModel.onCancelClick() }
        // Save builds APICredentials from the current text of the three fields and hands it to
        // onSaveApiCredentials. A later showApiPermissions greys Save until another edit.
        saveButton?.setOnClickListener {
            viewModel.onSaveApiCredentials(APICredentials(apiKeyTextField?.text.toString(), apiSecretTextField?.text.toString(),
                apiPassphraseTextField?.text.toString(), "", 0))
        }
        // The field is set before show, so calls that follow, such as showApiCredentials, find
        // this sheet.
        apiKeyDialog = dialog
        dialog.show()
        dialogStack.add(dialog)
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * The when covers every ApiPermission value as an expression, so adding a new value will not
     * compile until it has a label here.
     */
    private fun permissionName(permission: AppConstants.ApiPermission): String = when (permission) {
        AppConstants.ApiPermission.SPOT_READING -> StringResources.getString(R.string.permission_spot_reading)
        AppConstants.ApiPermission.SPOT_TRADING -> StringResources.getString(R.string.permission_spot_trading)
        AppConstants.ApiPermission.FUTURES_READING -> StringResources.getString(R.string.permission_futures_reading)
        AppConstants.ApiPermission.FUTURES_TRADING -> StringResources.getString(R.string.permission_futures_trading)
    }

    /**
     * Shows a check result on the key sheet. Invalid credentials show the error message. Otherwise
     * the general status is valid when EXCHANGE or FUTURES is reported, and a row is rebuilt for
     * each ApiPermission value. Every lookup goes through apiKeyDialog, so nothing on screen
     * changes when no key sheet is open.
     */
    override fun showApiPermissions(item: CopierItem) {
        val credentials = item.apiPermissions()

        val apiStatusContainer = apiKeyDialog?.findViewById<ViewGroup>(R.id.apiStatusContainer)
        val apiStatusDetailContainer = apiKeyDialog?.findViewById<ViewGroup>(R.id.apiStatusDetailContainer)
        val apiKeyGeneralStatus = apiKeyDialog?.findViewById<TextView>(R.id.apiKeyGeneralStatus)
        val apiKeyGeneralStatusImage = apiKeyDialog?.findViewById<ImageView>(R.id.apiKeyGeneralStatusImage)
        val apiErrorContainer = apiKeyDialog?.findViewById<View>(R.id.apiErrorContainer)
        val apiPermissionsContainer = apiKeyDialog?.findViewById<View>(R.id.apiPermissionsContainer)
        val apiPermissionsValuesContainer = apiKeyDialog?.findViewById<ViewGroup>(R.id.apiPermissionsValuesContainer)
        val apiErrorMessage = apiKeyDialog?.findViewById<TextView>(R.id.apiErrorMessage)
        val saveButton = apiKeyDialog?.findViewById<TextView>(R.id.saveButton)

        if (credentials.isInvalid()) {
            apiErrorContainer?.visibility = View.VISIBLE
            apiPermissionsContainer?.visibility = View.GONE
            apiKeyGeneralStatus?.text = StringResources.getString(R.string.not_valid_api_keys)
            apiKeyGeneralStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.red_cross))
            apiErrorMessage?.text = credentials.errorMessage
        } else {
            apiErrorContainer?.visibility = View.GONE
            apiPermissionsContainer?.visibility = View.VISIBLE

            // Old rows are removed first, so repeated checks do not pile up duplicate rows.
            apiPermissionsValuesContainer?.removeAllViews()
            // Example: a report with only FUTURES gives the valid status. A report with neither
            // gives the not-valid-permissions text, and the rows are still listed.
            if (!credentials.hasPermission("EXCHANGE") && !credentials.hasPermission("FUTURES")) {
                apiKeyGeneralStatus?.text = StringResources.getString(R.string.not_valid_permissions)
                apiKeyGeneralStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.red_cross))
            } else {
                apiKeyGeneralStatus?.text = StringResources.getString(R.string.valid_api_keys)
                apiKeyGeneralStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.green_tick))
            }


            val permissionTypes = AppConstants.ApiPermission.values()
            for (permissionType in permissionTypes) {
                // For each permission a row is inflated without a parent and added to the
                // container, in enum order.
                val inflater = requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val view = inflater.inflate(R.layout.sc_check_credentials_permission_view, null)

                val apiPermissionStatusImage = view?.findViewById<ImageView>(R.id.apiPermissionStatusImage)
                val apiPermissionValue = view?.findViewById<TextView>(R.id.apiPermissionValue)

                // Rows use isGranted, while the general status above uses hasPermission.
                if (credentials.isGranted(permissionType)) {
                    apiPermissionStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.green_tick))
                } else {
                    apiPermissionStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.red_cross))
                }

                apiPermissionValue?.text = permissionName(permissionType)

                apiPermissionsValuesContainer?.addView(view)
            }

        }

        // The status areas are shown in both outcomes, invalid or not.
        apiStatusContainer?.visibility = View.VISIBLE
        apiStatusDetailContainer?.visibility = View.VISIBLE
        apiKeyGeneralStatus?.visibility = View.VISIBLE
        apiKeyGeneralStatusImage?.visibility = View.VISIBLE

        // Save is greyed after every check result, valid or not.
        saveButton?.isClickable = false
        saveButton?.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_greyed_button)
        saveButton?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.disabledButtonTextColor))
    }

    /**
     * Stores the balance percentage. Each change parses the field into copierInfo as a double,
     * marks BALANCE_PERCENTAGE and turns Save on. Only afterTextChanged does any work.
     */
    class BalancePercentageWatcher(private val editBalancePercentage: EditText, private val ctsgUpdateCopierInfoRequest: CTSGUpdateCopierInfoRequest, private val ec: CTSGCopierInfoItem, private val buttonUpdate: Button?, private val fragment: CopierChannelsFragment) :
        TextWatcher {
        override fun afterTextChanged(s: Editable) {
            val value = editBalancePercentage.text.toString()
            // Leading zeros are stripped only when the parsed value is positive, e.g. "007"
            // becomes "7" and "00.5" becomes "0.5". "0" and "00" parse to zero and are left as
            // typed, so a zero can still be entered.
            val trimmed = trimLeadingZeros(value)
            if (value.startsWith("0") && FormatUtils.parseDoubleSafe(value) > 0 && trimmed != value) {
                // setText runs this watcher again from inside this call. The nested pass finds
                // nothing left to trim, so it skips this branch and the recursion stops after one
                // level. The outer call then repeats the steps below on the same text.
                editBalancePercentage.setText(trimmed)
                editBalancePercentage.setSelection(editBalancePercentage.text.toString().length)
            }

            // This runs for every change, including text set by updateConfigureCopierDialog, so a
            // repaint in percentage mode also counts as an edit.
            ctsgUpdateCopierInfoRequest.markUpdate(CTSGUpdateCopierInfoType.BALANCE_PERCENTAGE)
            ec.setBalancePercentage(FormatUtils.parseDoubleSafe(editBalancePercentage.text.toString()))
            fragment.enableSaveButton(buttonUpdate)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    /**
     * Stores the maximum open amount as a double. The trim uses trimStart without comparing
     * against a trimmed copy. Example: "0050" becomes "50". The nested call that setText causes
     * sees no leading zero and only stores the value.
     */
    class MaxOpenFiatWatcher(private val editMaxOpenFiat: EditText, private val ctsgUpdateCopierInfoRequest: CTSGUpdateCopierInfoRequest, private val ec: CTSGCopierInfoItem, private val buttonUpdate: Button?, private val fragment: CopierChannelsFragment) :
        TextWatcher {
        override fun afterTextChanged(s: Editable) {
            val value = editMaxOpenFiat.text.toString()
            if (value.startsWith("0") && FormatUtils.parseDoubleSafe(value) > 0) {
                editMaxOpenFiat.setText(value.trimStart('0'))
                editMaxOpenFiat.setSelection(editMaxOpenFiat.text.toString().length)
            }

            ctsgUpdateCopierInfoRequest.markUpdate(CTSGUpdateCopierInfoType.MAX_OPEN_FIAT)
            ec.setMaxOpenFiat(FormatUtils.parseDoubleSafe(editMaxOpenFiat.text.toString()))
            fragment.enableSaveButton(buttonUpdate)

        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    /**
     * Stores the fixed amount per trade. Repaints in fixed mode write this field, so switching to
     * fixed also marks FIAT_PER_TRADE through this watcher.
     */
    class FiatPerTradeWatcher(private val editAmountPerTrade: EditText, private val ctsgUpdateCopierInfoRequest: CTSGUpdateCopierInfoRequest, private val ec: CTSGCopierInfoItem, private val buttonUpdate: Button?, private val fragment: CopierChannelsFragment) :
        TextWatcher {
        override fun afterTextChanged(s: Editable) {
            val amountStr = editAmountPerTrade.text.toString()
            if (amountStr.startsWith("0") && FormatUtils.parseDoubleSafe(amountStr) > 0) {
                editAmountPerTrade.setText(amountStr.trimStart('0'))
                editAmountPerTrade.setSelection(editAmountPerTrade.text.toString().length)
            }

            ctsgUpdateCopierInfoRequest.markUpdate(CTSGUpdateCopierInfoType.FIAT_PER_TRADE)
            ec.setFiatPerTrade(FormatUtils.parseDoubleSafe(editAmountPerTrade.text.toString()))
            fragment.enableSaveButton(buttonUpdate)

        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    /**
     * Each change sets the fixed leverage and marks both the update flag and the leverage value,
     * as the leverage buttons do.
     */
    class LeverageWatcher(private val editLeverage: EditText, private val ec: CTSGCopierInfoItem, private val ctsgUpdateCopierInfoRequest: CTSGUpdateCopierInfoRequest, private val buttonUpdate: Button?, private val fragment: CopierChannelsFragment) :
        TextWatcher {
        override fun afterTextChanged(s: Editable) {
            val value = editLeverage.text.toString()
            val trimmed = trimLeadingZeros(value)
            if (value.startsWith("0") && FormatUtils.parseDoubleSafe(value) > 0 && trimmed != value) {
                editLeverage.setText(trimmed)
                editLeverage.setSelection(editLeverage.text.toString().length)
            }

            ec.setFixedLeverage(FormatUtils.parseDoubleSafe(editLeverage.text.toString()))
            ctsgUpdateCopierInfoRequest.markUpdate(CTSGUpdateCopierInfoType.UPDATE_LEVERAGE)
            ctsgUpdateCopierInfoRequest.markUpdate(CTSGUpdateCopierInfoType.LEVERAGE_VALUE)
            fragment.enableSaveButton(buttonUpdate)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    /**
     * Stores the custom stop loss as a double on copierInfo and marks DEFAULT_STOP_LOSS. Repaints
     * in custom stop-loss mode write this field, so they pass through here as well.
     */
    class DefaultStopLossWatcher(private val editDefaultStopLoss: EditText, private val ec: CTSGCopierInfoItem, private val ctsgUpdateCopierInfoRequest: CTSGUpdateCopierInfoRequest, private val buttonUpdate: Button?, private val fragment: CopierChannelsFragment) :
        TextWatcher {
        override fun afterTextChanged(s: Editable) {
            val value = editDefaultStopLoss.text.toString()
            val trimmed = trimLeadingZeros(value)
            if (value.startsWith("0") && FormatUtils.parseDoubleSafe(value) > 0 && trimmed != value) {
                editDefaultStopLoss.setText(trimmed)
                editDefaultStopLoss.setSelection(editDefaultStopLoss.text.toString().length)
            }

            ec.setCustomStopLoss(FormatUtils.parseDoubleSafe(editDefaultStopLoss.text.toString()))
            ctsgUpdateCopierInfoRequest.markUpdate(CTSGUpdateCopierInfoType.DEFAULT_STOP_LOSS)
            fragment.enableSaveButton(buttonUpdate)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    /**
     * Integer fields use parseIntSafe both for the trim check and for the stored value. Example:
     * "07" becomes "7" and stores 7, while "0" stays as typed and stores 0.
     */
    class MaxTargetsWatcher(private val editMaxTargets: EditText, private val ctsgUpdateCopierInfoRequest: CTSGUpdateCopierInfoRequest, private val ec: CTSGCopierInfoItem, private val buttonUpdate: Button?, private val fragment: CopierChannelsFragment) :
        TextWatcher {
        override fun afterTextChanged(s: Editable) {
            val value = editMaxTargets.text.toString()
            if (value.startsWith("0") && FormatUtils.parseIntSafe(value) > 0) {
                editMaxTargets.setText(value.trimStart('0'))
                editMaxTargets.setSelection(editMaxTargets.text.toString().length)
            }

            ctsgUpdateCopierInfoRequest.markUpdate(CTSGUpdateCopierInfoType.MAX_TARGETS)
            ec.setMaxTargets(FormatUtils.parseIntSafe(editMaxTargets.text.toString()))
            fragment.enableSaveButton(buttonUpdate)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    /**
     * Stores the maximum number of open positions as an integer, with the same leading-zero
     * handling as the other integer watchers.
     */
    class MaxOpenPositionsWatcher(private val editMaxOpenPositions: EditText, private val ctsgUpdateCopierInfoRequest: CTSGUpdateCopierInfoRequest, private val ec: CTSGCopierInfoItem, private val buttonUpdate: Button?, private val fragment: CopierChannelsFragment) :
        TextWatcher {
        override fun afterTextChanged(s: Editable) {
            val value = editMaxOpenPositions.text.toString()
            if (value.startsWith("0") && FormatUtils.parseIntSafe(value) > 0) {
                editMaxOpenPositions.setText(value.trimStart('0'))
                editMaxOpenPositions.setSelection(editMaxOpenPositions.text.toString().length)
            }


            ctsgUpdateCopierInfoRequest.markUpdate(CTSGUpdateCopierInfoType.MAX_OPEN_POSITIONS)
            ec.setMaxOpenPositions(FormatUtils.parseIntSafe(editMaxOpenPositions.text.toString()))
            fragment.enableSaveButton(buttonUpdate)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    /**
     * Stores the maximum daily positions as an integer. Like the others, it marks the field as
     * changed even when the new text parses to the value already stored.
     */
    class MaxDailyPositionsWatcher(private val editMaxDailyPositions: EditText, private val ctsgUpdateCopierInfoRequest: CTSGUpdateCopierInfoRequest, private val ec: CTSGCopierInfoItem, private val buttonUpdate: Button?, private val fragment: CopierChannelsFragment) :
        TextWatcher {
        override fun afterTextChanged(s: Editable) {
            val value = editMaxDailyPositions.text.toString()
            if (value.startsWith("0") && FormatUtils.parseIntSafe(value) > 0) {
                editMaxDailyPositions.setText(value.trimStart('0'))
                editMaxDailyPositions.setSelection(editMaxDailyPositions.text.toString().length)
            }

            ctsgUpdateCopierInfoRequest.markUpdate(CTSGUpdateCopierInfoType.MAX_DAILY_POSITIONS)
            ec.setMaxDailyPositions(FormatUtils.parseIntSafe(editMaxDailyPositions.text.toString()))
            fragment.enableSaveButton(buttonUpdate)

        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    /**
     * Stores the maximum loss amount as a double and marks MAX_LOSS_FIAT on every change,
     * including repaints.
     */
    class MaxLossFiatWatcher(private val editMaxLossFiat: EditText, private val ctsgUpdateCopierInfoRequest: CTSGUpdateCopierInfoRequest, private val ec: CTSGCopierInfoItem, private val buttonUpdate: Button?, private val fragment: CopierChannelsFragment) :
        TextWatcher {
        override fun afterTextChanged(s: Editable) {
            val value = editMaxLossFiat.text.toString()
            if (value.startsWith("0") && FormatUtils.parseDoubleSafe(value) > 0) {
                editMaxLossFiat.setText(value.trimStart('0'))
                editMaxLossFiat.setSelection(editMaxLossFiat.text.toString().length)
            }
            ctsgUpdateCopierInfoRequest.markUpdate(CTSGUpdateCopierInfoType.MAX_LOSS_FIAT)
            ec.setMaxLossFiat(FormatUtils.parseDoubleSafe(editMaxLossFiat.text.toString()))
            fragment.enableSaveButton(buttonUpdate)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    /**
     * Typing into this field is gated by the focus listener in showConfigureCopierDialog, but this
     * watcher still runs whenever a repaint sets the text.
     */
    class MaxLossPositionFiatWatcher(private val editMaxLossPositionFiat: EditText, private val ctsgUpdateCopierInfoRequest: CTSGUpdateCopierInfoRequest, private val ec: CTSGCopierInfoItem, private val buttonUpdate: Button?, private val fragment: CopierChannelsFragment) :
        TextWatcher {
        override fun afterTextChanged(s: Editable) {
            val value = editMaxLossPositionFiat?.text.toString()
            if (value.startsWith("0") && FormatUtils.parseDoubleSafe(value) > 0) {
                editMaxLossPositionFiat.setText(value.trimStart('0'))
                editMaxLossPositionFiat.setSelection(editMaxLossPositionFiat.text.toString().length)
            }

            ctsgUpdateCopierInfoRequest.markUpdate(CTSGUpdateCopierInfoType.MAX_LOSS_POSITION_FIAT)
            ec.setMaxLossPositionFiat(FormatUtils.parseDoubleSafe(editMaxLossPositionFiat.text.toString()))
            fragment.enableSaveButton(buttonUpdate)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    /**
     * Stores the maximum daily investment as a double on copierInfo through setMaxDailyInvest and
     * marks MAX_DAILY_INVEST_FIAT.
     */
    class MaxDailyInvestFiatWatcher(private val editMaxDailyInvestFiat: EditText, private val ctsgUpdateCopierInfoRequest: CTSGUpdateCopierInfoRequest, private val ec: CTSGCopierInfoItem, private val buttonUpdate: Button?, private val fragment: CopierChannelsFragment) :
        TextWatcher {
        override fun afterTextChanged(s: Editable) {
            val value = editMaxDailyInvestFiat.text.toString()
            if (value.startsWith("0") && FormatUtils.parseDoubleSafe(value) > 0) {
                editMaxDailyInvestFiat.setText(value.trimStart('0'))
                editMaxDailyInvestFiat.setSelection(editMaxDailyInvestFiat.text.toString().length)
            }
            ctsgUpdateCopierInfoRequest.markUpdate(CTSGUpdateCopierInfoType.MAX_DAILY_INVEST_FIAT)
            ec.setMaxDailyInvest(FormatUtils.parseDoubleSafe(editMaxDailyInvestFiat.text.toString()))
            fragment.enableSaveButton(buttonUpdate)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }
}
