/*
 * Shows a master account card and a list of copier accounts, and opens bottom sheets for account
 * options, positions, account configuration, API credentials, confirmations and option pickers.
 * The fragment implements RalvoVoBkUsersPresenter.RalvoVoPresenterView: the presenter calls the
 * view methods to draw data and open or close sheets, and each button or field sends the user's
 * action back to the presenter. Every sheet is pushed onto dialogStack after it is shown and
 * popped in its dismiss listener, so the sheet loading, error and dismiss methods always act on
 * the newest sheet. The configure, credentials and positions sheets are also kept in their own
 * fields, so that later presenter calls can update them while they are open. onCreateView must run
 * first, because it creates the binding and binds the presenter.
 */
package app.ralvovo.ui

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.databinding.FragmentRalvoVoBkUsersBinding
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTBkUserInfoItem
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMEPositionItem
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTUpdateUserInfoType
import com.zalvelio.forbittrex.modules.ralvovo.presentation.presenter.RalvoVoBkUsersPresenter
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials
import dagger.hilt.android.AndroidEntryPoint
import selector.SelectorAdapter
import model.CopyTradingUserItem
import adapters.ClosedPositionsAdapter
import adapters.CopierListAdapter
import adapters.OpenPositionsAdapter
import app.util.FormatUtils
import app.util.LoadingOverlay
import app.util.AppConstants
import app.util.StringResources
import base.BaseFragment
import com.zalvelio.forbittrex.modules.ralvovo.presentation.presenter.RalvoVoPresenterFactory

/**
 * Hilt entry point, so the fragment can be injected. It implements the presenter's view interface,
 * and the presenter drives every view method below.
 */
@AndroidEntryPoint(BaseFragment::class)
class RalvoVoBkUsersFragment : Hilt_RalvoVoBkUsersFragment(), RalvoVoBkUsersPresenter.RalvoVoPresenterView {

    /**
     * The credentials sheet while it is open. It lets showApiPermissions, setApiCredentials and
     * updateApiCredentials reach that sheet's views. Its dismiss listener sets it back to null,
     * and after that those three methods find no views and change nothing.
     */
    private var credentialsDialog: BottomSheetDialog? = null
    /**
     * The configure-user sheet while it is open. bindConfigureUser returns at once when this is
     * null, so showConfigureUserDialog assigns it before the first bind, and the dismiss listener
     * clears it.
     */
    private var configureUserDialog: BottomSheetDialog? = null
    // True while bindConfigureUser sets the configure sheet's field texts
    private var bindingConfigureUser = false
    /**
     * The positions sheet while it is open. refreshPositions reads its recycler from here and does
     * nothing once the dismiss listener has cleared it.
     */
    private var positionsDialog: BottomSheetDialog? = null

    // Open bottom sheets, the most recent one last
    private var dialogStack = ArrayList<Dialog>()

    /**
     * Created lazily by viewModels through RalvoVoPresenterFactory on first access, which happens
     * in onCreateView, when requireContext() is valid. It is scoped to this fragment, so it
     * outlives view recreation. All calls go through ?. because the property is declared nullable.
     */
    private val presenter: RalvoVoBkUsersPresenter? by viewModels<RalvoVoBkUsersPresenter> { RalvoVoPresenterFactory(requireContext()) }
    /**
     * Assigned in onCreateView. Methods that can run before a view exists, such as
     * onHiddenChanged, check isInitialized before using it.
     */
    private lateinit var binding: FragmentRalvoVoBkUsersBinding

    /**
     * The binding is inflated before presenter.bind, so any view method the presenter calls during
     * bind finds the views. Inflation passes attachToParent false because the fragment manager
     * attaches the returned root itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentRalvoVoBkUsersBinding.inflate(inflater, container, false)
        presenter?.bind(this, lifecycle)
        return binding.root
    }

    /**
     * Hides the full-screen overlay inside the fragment's loading container. Sheet-level loading
     * is handled separately by hideSheetLoading.
     */
    override fun hideLoading() {
        LoadingOverlay.hide(binding.loadingView.containerView)
    }

    /**
     * Wires the master card and the screen-level controls to the presenter. Both userConfigView
     * and configureUserButton open the same user configuration, so either area of the card can be
     * tapped.
     */
    override fun bindListeners() {
        binding.ctMasterUserView.cardContainer.foreground =
            ContextCompat.getDrawable(requireContext(), R.drawable.rounded_stroke_background_13)

        binding.ctMasterUserView.userConfigView.setOnClickListener {
            presenter?.openUserConfig()
        }

        binding.ctMasterUserView.configureUserButton.setOnClickListener {
            presenter?.openUserConfig()
        }

        binding.ctMasterUserView.configButton.setOnClickListener {
            presenter?.openConfigureKeys()
        }

        binding.addCopierButton.setOnClickListener {
            presenter?.addCopier()
        }

        // The same primary colour is passed three times, so the refresh spinner does not cycle
        // through colours.
        binding.swipeRefreshLayout.setColorSchemeColors(
            ContextCompat.getColor(requireContext(), R.color.colorPrimary),
            ContextCompat.getColor(requireContext(), R.color.colorPrimary),
            ContextCompat.getColor(requireContext(), R.color.colorPrimary)
        )

        binding.swipeRefreshLayout.setProgressBackgroundColorSchemeColor(
            ContextCompat.getColor(requireContext(), R.color.background_a2)
        )

        // The swipe spinner is stopped at once instead of waiting for refreshData to finish. Any
        // progress after that comes from the presenter's own loading calls.
        binding.swipeRefreshLayout.setOnRefreshListener {
            binding.swipeRefreshLayout.isRefreshing = false
            presenter?.refreshData()
        }
    }

    /**
     * Shows the fragment's loading overlay. The overlay is not tied to a sheet; showSheetLoading
     * covers the newest sheet instead.
     */
    override fun showLoading(loadingText: String?) {
        LoadingOverlay.show(binding.loadingView.containerView)
    }

    /**
     * Acts only on the newest sheet in dialogStack. The cast holds because every sheet this
     * fragment pushes is a BottomSheetDialog. Nothing happens when the stack is empty or the sheet
     * layout has no bottomSheetLoadingView.
     */
    override fun hideSheetLoading() {
        if (dialogStack.isNotEmpty()) {
            val dialog = dialogStack.last() as BottomSheetDialog
            dialog.findViewById<View?>(R.id.bottomSheetLoadingView)?.let {
                it.isVisible = false
            }
        }
    }

    /**
     * Makes the loading view as tall as the sheet's containerView at this moment, so it covers the
     * content whatever the sheet's height. Without a containerView the height becomes 0.
     */
    override fun showSheetLoading() {
        if (dialogStack.isNotEmpty()) {
            val dialog = dialogStack.last() as BottomSheetDialog
            val loadingView = dialog.findViewById<View?>(R.id.bottomSheetLoadingView)
            val containerView = dialog.findViewById<View?>(R.id.containerView)
            if (loadingView != null) {
                // The cast requires the loading view's parent in every sheet layout to be a
                // RelativeLayout. Otherwise this throws ClassCastException.
                val layoutParams = loadingView.layoutParams as RelativeLayout.LayoutParams
                layoutParams.height = containerView?.height ?: 0
                loadingView.layoutParams = layoutParams
                loadingView.isVisible = true
            }
        }
    }

    /**
     * Hides the error panel of the newest sheet. Sheets without bottomSheetErrorView are left
     * unchanged.
     */
    override fun hideSheetError() {
        if (dialogStack.isNotEmpty()) {
            val dialog = dialogStack.last() as BottomSheetDialog
            dialog.findViewById<View?>(R.id.bottomSheetErrorView)?.let {
                it.isVisible = false
            }
        }
    }

    /**
     * Fills and shows the error panel of the newest sheet. Each view is looked up with ?. so a
     * layout that lacks part of the panel still shows the parts it has.
     */
    override fun showSheetError(title: String, description: String) {
        if (dialogStack.isNotEmpty()) {
            val dialog = dialogStack.last() as BottomSheetDialog
            val errorView = dialog.findViewById<View?>(R.id.bottomSheetErrorView)
            val errorTitle = dialog.findViewById<TextView?>(R.id.errorTitleLabel)
            val errorDescription = dialog.findViewById<TextView?>(R.id.errorDescriptionLabel)
            errorView?.isVisible = true
            errorTitle?.text = title
            errorDescription?.text = description
        }
    }

    /**
     * With clear true, every sheet is closed, newest first. With clear false, only the newest
     * sheet is dismissed and left on the stack; its own dismiss listener then removes it. Any
     * exception from dismissing is swallowed.
     */
    override fun dismissAllDialogs(clear: Boolean) {
        try {
            if (clear) {
                while (dialogStack.isNotEmpty()) {
                    // Each sheet is taken off the stack before dismiss, so the loop reaches the
                    // next older sheet on the next pass and ends when the stack is empty.
                    val dialog = dialogStack.removeAt(dialogStack.lastIndex) as BottomSheetDialog
                    dialog.dismissWithAnimation = true
                    dialog.dismiss()
                }
            } else if (dialogStack.isNotEmpty()) {
                val dialog = dialogStack.last() as BottomSheetDialog
                dialog.dismissWithAnimation = true
                dialog.dismiss()
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Draws the master account card in one of two states, configured and not configured. Each
     * branch sets the visibility of every view it depends on, so calling this again after the
     * user's state changes never leaves views from the other state showing.
     */
    override fun bindMasterUser(item: CopyTradingUserItem) {
        ImageViewCompat.setImageTintList(
            binding.ctMasterUserView.userAccountImage,
            ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
        )

        // copierData().masterUser is the single source for every value on the card. The open and
        // closed positions buttons also pass it on.
        val masterUser = item.copierData().masterUser
        if (masterUser.isConfigured()) {
            binding.ctMasterUserView.noUserConfigContainer.isVisible = false
            binding.ctMasterUserView.userConfigValueContainerView.isVisible = true
            binding.ctMasterUserView.configureUserButton.isVisible = true
            binding.ctMasterUserView.alias.text = masterUser.alias()
            binding.ctMasterUserView.tradingModeSeparator.isVisible = true

            // When at least one mode is enabled, each mode label is shown or hidden on its own
            // flag and the disabled label is hidden. Example: spot on and futures off shows only
            // the spot label. With both off, only the disabled label is shown.
            if (masterUser.isSpotEnabled() || masterUser.isFuturesEnabled()) {
                if (masterUser.isSpotEnabled()) {
                    binding.ctMasterUserView.tradingModeSpotLabel.visibility = View.VISIBLE
                } else {
                    binding.ctMasterUserView.tradingModeSpotLabel.isVisible = false
                }

                if (masterUser.isFuturesEnabled()) {
                    binding.ctMasterUserView.tradingModeFuturesLabel.visibility = View.VISIBLE
                } else {
                    binding.ctMasterUserView.tradingModeFuturesLabel.isVisible = false
                }

                binding.ctMasterUserView.tradingModeDisabledLabel.isVisible = false
            } else {
                binding.ctMasterUserView.tradingModeSpotLabel.isVisible = false
                binding.ctMasterUserView.tradingModeFuturesLabel.isVisible = false
                binding.ctMasterUserView.tradingModeDisabledLabel.visibility = View.VISIBLE
            }

            // The paused label wraps the localised word in parentheses. When the user is not
            // paused, the label is hidden, not cleared.
            if (masterUser.isPaused()) {
                binding.ctMasterUserView.isPausedLabel.isVisible = true
                binding.ctMasterUserView.isPausedLabel.text =
                    "(${StringResources.getString(R.string.paused)})"
            } else {
                binding.ctMasterUserView.isPausedLabel.isVisible = false
            }

            // With null stats this block is skipped, so the ROE, profit, open profit and win rate
            // views keep whatever text they had before.
            masterUser.stats()?.let { stats ->
                val roe = stats.roe
                // Only a positive ROE gets an explicit "+". A negative value gets no prefix here,
                // so any minus sign comes from formatPercent. Zero gets neither a prefix nor a
                // colour accent.
                var roeText = ""
                // The colour follows the sign: above 0 green, below 0 red, exactly 0 the primary
                // text colour. Example: roe 0.125 gives "+" followed by formatPercent(12.5), drawn
                // in positiveGreen.
                if (roe > 0) {
                    roeText = "+"
                }
                if (roe > 0) {
                    binding.ctMasterUserView.nROEValue.setTextColor(
                        FormatUtils.resolveThemeColor(
                            requireContext(),
                            R.attr.positiveGreen
                        )
                    )
                } else if (roe < 0) {
                    binding.ctMasterUserView.nROEValue.setTextColor(
                        FormatUtils.resolveThemeColor(
                            requireContext(),
                            R.attr.negativeRed
                        )
                    )
                } else {
                    binding.ctMasterUserView.nROEValue.setTextColor(
                        FormatUtils.resolveThemeColor(
                            requireContext(),
                            R.attr.textPrimaryColor
                        )
                    )
                }
                // roe is multiplied by 100 before formatting, so it is handled as a fraction: 0.05
                // is formatted as 5.0.
                roeText += FormatUtils.formatPercent(roe * 100.0)
                binding.ctMasterUserView.nROEValue.text = roeText

                // Same sign and colour rules as ROE, but the value is formatted with
                // formatSmartDecimals and not scaled. Example: profit -3.2 gets no "+", is drawn
                // in negativeRed and gets the currency suffix.
                val profit = stats.profit
                var profitText = ""
                if (profit > 0) {
                    profitText = "+"
                }
                if (profit > 0) {
                    binding.ctMasterUserView.nProfitValue.setTextColor(
                        FormatUtils.resolveThemeColor(
                            requireContext(),
                            R.attr.positiveGreen
                        )
                    )
                } else if (profit < 0) {
                    binding.ctMasterUserView.nProfitValue.setTextColor(
                        FormatUtils.resolveThemeColor(
                            requireContext(),
                            R.attr.negativeRed
                        )
                    )
                } else {
                    binding.ctMasterUserView.nProfitValue.setTextColor(
                        FormatUtils.resolveThemeColor(
                            requireContext(),
                            R.attr.textPrimaryColor
                        )
                    )
                }
                profitText += FormatUtils.formatSmartDecimals(profit) + " USDT"
                binding.ctMasterUserView.nProfitValue.text = profitText

                // Open profit uses the same prefix and colour rules as closed profit, so zero is
                // shown without a sign in the primary text colour.
                val openProfit = stats.openProfit
                var openProfitText = ""
                if (openProfit > 0) {
                    openProfitText = "+"
                }
                if (openProfit > 0) {
                    binding.ctMasterUserView.openProfitValue.setTextColor(
                        FormatUtils.resolveThemeColor(
                            requireContext(),
                            R.attr.positiveGreen
                        )
                    )
                } else if (openProfit < 0) {
                    binding.ctMasterUserView.openProfitValue.setTextColor(
                        FormatUtils.resolveThemeColor(
                            requireContext(),
                            R.attr.negativeRed
                        )
                    )
                } else {
                    binding.ctMasterUserView.openProfitValue.setTextColor(
                        FormatUtils.resolveThemeColor(
                            requireContext(),
                            R.attr.textPrimaryColor
                        )
                    )
                }
                openProfitText += FormatUtils.formatSmartDecimals(openProfit) + " USDT"
                binding.ctMasterUserView.openProfitValue.text = openProfitText

                // Win rate is also a fraction scaled by 100, with the trade count in parentheses.
                // Example: winRate 0.6 and tradeCount 25 give formatPercent(60.0) followed by "
                // (25)".
                val tradesText = stats.tradeCount.toString()
                val winRateText = FormatUtils.formatPercent(stats.winRate * 100.0)
                binding.ctMasterUserView.winRateValue.text = "$winRateText ($tradesText)"
            }

            // Both listeners are set again on every bind, so they always capture the masterUser
            // from the latest item, not from an earlier one.
            binding.ctMasterUserView.seeOpenPositionsButton.setOnClickListener {
                presenter?.openPositions(masterUser)
            }
            binding.ctMasterUserView.seeClosedPositionsButton.setOnClickListener {
                presenter?.closedPositions(masterUser)
            }

            // The spot and futures key checks are shown separately, each as a green tick or a red
            // cross.
            if (masterUser.isSpotApiValid()) {
                binding.ctMasterUserView.spotStatusImage.setImageDrawable(
                    ContextCompat.getDrawable(requireContext(), R.drawable.green_tick)
                )
            } else {
                binding.ctMasterUserView.spotStatusImage.setImageDrawable(
                    ContextCompat.getDrawable(requireContext(), R.drawable.red_cross)
                )
            }

            if (masterUser.isFuturesApiValid()) {
                binding.ctMasterUserView.futuresStatusImage.setImageDrawable(
                    ContextCompat.getDrawable(requireContext(), R.drawable.green_tick)
                )
            } else {
                binding.ctMasterUserView.futuresStatusImage.setImageDrawable(
                    ContextCompat.getDrawable(requireContext(), R.drawable.red_cross)
                )
            }

            // The titles are built in code so the colon and trailing space follow the localised
            // string.
            binding.ctMasterUserView.apiKeyTitle.text =
                "${StringResources.getString(R.string.api_key)}: "
            binding.ctMasterUserView.apiKeyStatusTitle.text =
                "${StringResources.getString(R.string.api_status)}: "

            // An empty key shows the localised not-set text. Otherwise the value from apiKey() is
            // shown followed by "...".
            val apiKeyText = if (masterUser.apiKey().isEmpty()) {
                StringResources.getString(R.string.api_key_not_set)
            } else {
                masterUser.apiKey() + "..."
            }
            binding.ctMasterUserView.apiKeyShortValue.text = apiKeyText
            binding.ctMasterUserView.lastCheckedValue.text = masterUser.lastChecked()
        } else {
            // Not configured: the alias falls back to the localised master label, and every stat
            // and mode label is hidden. The configure button is made INVISIBLE rather than gone,
            // so it keeps its place in the card's layout.
            binding.ctMasterUserView.alias.text = StringResources.getString(R.string.master)
            binding.ctMasterUserView.tradingModeSeparator.isVisible = false
            binding.ctMasterUserView.noUserConfigContainer.isVisible = true
            binding.ctMasterUserView.userConfigValueContainerView.isVisible = false
            binding.ctMasterUserView.configureUserButton.visibility = View.INVISIBLE
            binding.ctMasterUserView.isPausedLabel.isVisible = false
            binding.ctMasterUserView.tradingModeSpotLabel.isVisible = false
            binding.ctMasterUserView.tradingModeFuturesLabel.isVisible = false
            binding.ctMasterUserView.tradingModeDisabledLabel.isVisible = false
        }
    }

    /**
     * A new CopierListAdapter is built on every call. Its listener sends open positions, closed
     * positions and reset actions for the tapped copier to the presenter.
     */
    override fun showCopiers(item: CopyTradingUserItem) {
        val adapter = CopierListAdapter(requireContext())
        adapter.setActionListener(object : CopierListAdapter.CopierActionListener {
            override fun onOpenPositions(item: CTBkUserInfoItem) {
                presenter?.openPositions(item)
            }

            override fun onClosedPositions(item: CTBkUserInfoItem) {
                presenter?.closedPositions(item)
            }

            override fun onResetCopier(item: CTBkUserInfoItem) {
                presenter?.resetCopierSettings(item)
            }
        })

        // hasCopiers chooses between the list and the empty state, and each branch hides the other
        // one.
        if (item.copierData().hasCopiers) {
            binding.copiersContainerView.isVisible = true
            binding.copiersEmptyView.notFoundContainerView.isVisible = false
            // The count is shown in parentheses next to the heading. Example: 3 copiers give
            // "(3)". With no copiers the label is cleared.
            binding.copiersNumLabel.text = "(${item.copierData().copierCount()})"
            binding.copiersRecyclerView.apply {
                // The list is given a new adapter and layout manager each time. setHasFixedSize
                // tells the RecyclerView that changes to the adapter's contents do not change its
                // own size.
                setHasFixedSize(true)
                setAdapter(adapter)
                layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
                adapter.setItems(item.copierData().copiers())
            }
        } else {
            binding.copiersContainerView.isVisible = false
            binding.copiersEmptyView.notFoundContainerView.isVisible = true
            binding.copiersEmptyView.notFoundText.text =
                StringResources.getString(R.string.no_copiers_configured)
            // An empty string, not a hidden view, so the heading keeps its layout position.
            binding.copiersNumLabel.text = ""
        }
    }

    /**
     * Builds a new options sheet for one account. Every action button sends infoItem to the
     * presenter, and the presenter decides what to open next.
     */
    override fun showUserOptions(infoItem: CTBkUserInfoItem) {
        val sheetDialog = BottomSheetDialog(requireContext(), R.style.ModalBottomSheetDialog)
        sheetDialog.setContentView(R.layout.bk_user_options_view)
        // Unlike most sheets here, which pop whichever sheet is newest, this listener removes
        // exactly this dialog from the stack.
        sheetDialog.setOnDismissListener {
            if (dialogStack.isNotEmpty() && dialogStack.contains(sheetDialog)) {
                dialogStack.remove(sheetDialog)
            }
        }

        // Views are looked up with nullable types, so a layout without one of them only skips that
        // part of the setup.
        val titleLabel = sheetDialog.findViewById<TextView?>(R.id.titleLabel)
        val accountImage = sheetDialog.findViewById<ImageView?>(R.id.userAccountImage)
        val aliasLabel = sheetDialog.findViewById<TextView?>(R.id.alias)
        val apiKeyTitle = sheetDialog.findViewById<TextView?>(R.id.apiKeyTitle)
        val apiKeyStatusTitle = sheetDialog.findViewById<TextView?>(R.id.apiKeyStatusTitle)
        val apiKeyShortValue = sheetDialog.findViewById<TextView?>(R.id.apiKeyShortValue)
        val lastCheckedLabel = sheetDialog.findViewById<TextView?>(R.id.lastCheckedValue)
        val tradingModeSpotLabel = sheetDialog.findViewById<View?>(R.id.tradingModeSpotLabel)
        val tradingModeFuturesLabel = sheetDialog.findViewById<View?>(R.id.tradingModeFuturesLabel)
        val exchangeOptionsText = sheetDialog.findViewById<TextView?>(R.id.exchangeOptionsText)
        val spotStatusImage = sheetDialog.findViewById<ImageView?>(R.id.spotStatusImage)
        val futuresStatusImage = sheetDialog.findViewById<ImageView?>(R.id.futuresStatusImage)
        val isPausedLabel = sheetDialog.findViewById<TextView?>(R.id.isPausedLabel)
        val closeButton = sheetDialog.findViewById<View?>(R.id.closeButton)
        val updateUserButton = sheetDialog.findViewById<View?>(R.id.updateUserButton)
        val deleteUserButton = sheetDialog.findViewById<View?>(R.id.deleteUserButton)
        val pauseUserButton = sheetDialog.findViewById<View?>(R.id.pauseUserButton)
        val pauseUserButtonTitle = sheetDialog.findViewById<TextView?>(R.id.pauseUserButtonTitle)
        val pauseUserButtonImage = sheetDialog.findViewById<ImageView?>(R.id.pauseUserButtonImage)
        val resetUserButton = sheetDialog.findViewById<View?>(R.id.resetUserButton)
        val openPositionsButton = sheetDialog.findViewById<View?>(R.id.bkOpenPositionsButton)
        val closedPositionsButton = sheetDialog.findViewById<View?>(R.id.bkClosedPositionsButton)
        val openOrdersButton = sheetDialog.findViewById<View?>(R.id.openOrdersButton)
        val closedOrdersButton = sheetDialog.findViewById<View?>(R.id.closedOrdersButton)
        val showWalletButton = sheetDialog.findViewById<View?>(R.id.showWalletButton)
        val positionsButton = sheetDialog.findViewById<View?>(R.id.positionsButton)
        val tradeButton = sheetDialog.findViewById<View?>(R.id.tradeButton)

        // Despite its name, the reset button calls editUser on the presenter.
        resetUserButton?.setOnClickListener {
            presenter?.editUser(infoItem)
        }
        // Close goes through the presenter rather than dismissing directly, so the presenter
        // decides which sheets to dismiss.
        closeButton?.setOnClickListener {
            presenter?.onCloseRequested()
        }
        updateUserButton?.setOnClickListener {
            presenter?.updateUser(infoItem)
        }
        deleteUserButton?.setOnClickListener {
            presenter?.deleteUserFromOptions(infoItem)
        }
        pauseUserButton?.setOnClickListener {
            presenter?.pauseUser(infoItem)
        }
        resetUserButton?.setOnClickListener {
            presenter?.editUser(infoItem)
        }
        openPositionsButton?.setOnClickListener {
            presenter?.openPositions(infoItem)
        }
        closedPositionsButton?.setOnClickListener {
            presenter?.closedPositions(infoItem)
        }
        openOrdersButton?.setOnClickListener {
            presenter?.openOrders(infoItem)
        }
        closedOrdersButton?.setOnClickListener {
            presenter?.closedOrders(infoItem)
        }
        showWalletButton?.setOnClickListener {
            presenter?.showWallet(infoItem)
        }
        positionsButton?.setOnClickListener {
            presenter?.showPositions(infoItem)
        }
        tradeButton?.setOnClickListener {
            presenter?.trade(infoItem)
        }

        // The title is chosen by the account's role: master options or copier options.
        titleLabel?.text = if (infoItem.isMaster()) {
            StringResources.getString(R.string.master_options)
        } else {
            StringResources.getString(R.string.copier_options)
        }

        aliasLabel?.text = infoItem.alias()

        // Only the master icon gets the primary tint. Copier icons keep the colour set in the
        // layout.
        if (infoItem.isMaster() && accountImage != null) {
            ImageViewCompat.setImageTintList(
                accountImage, ColorStateList.valueOf(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorPrimary
                    )
                )
            )
        }

        apiKeyTitle?.text = "${StringResources.getString(R.string.api_key)}: "
        apiKeyStatusTitle?.text = "${StringResources.getString(R.string.api_status)}: "

        // The spot label follows isSpotEnabled, but the futures label follows hasFuturesMode.
        if (infoItem.isSpotEnabled()) {
            tradingModeSpotLabel?.visibility = View.VISIBLE
        } else {
            tradingModeSpotLabel?.visibility = View.GONE
        }

        if (infoItem.hasFuturesMode()) {
            tradingModeFuturesLabel?.visibility = View.VISIBLE
        } else {
            tradingModeFuturesLabel?.visibility = View.GONE
        }

        // The positions button is hidden for accounts without futures mode. It is never shown
        // again later, because each call builds a fresh sheet.
        if (!infoItem.hasFuturesMode()) {
            positionsButton?.visibility = View.GONE
        }

        // A fixed exchange name is placed into the localised exchange options text. The block runs
        // only while the fragment has a context.
        context?.let { ctx ->
            exchangeOptionsText?.text = String.format(
                ctx.getString(R.string.exchange_options),
                "Bitget"
            )
        }

        // The pause button toggles: a paused account shows the paused label and a continue title
        // and icon; an active one shows pause. pauseUser gets the same infoItem in both cases.
        if (infoItem.isPaused()) {
            isPausedLabel?.visibility = View.VISIBLE
            isPausedLabel?.text = "(${StringResources.getString(R.string.paused)})"
            pauseUserButtonTitle?.text = StringResources.getString(R.string.continue_text)
            pauseUserButtonImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_continue))
        } else {
            isPausedLabel?.isVisible = false
            pauseUserButtonTitle?.text = StringResources.getString(R.string.pause)
            pauseUserButtonImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_pause))
        }

        // The spot and futures key status icons use the same tick and cross rules as the master
        // card.
        if (infoItem.isSpotApiValid()) {
            spotStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.green_tick))
        } else {
            spotStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.red_cross))
        }

        if (infoItem.isFuturesApiValid()) {
            futuresStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.green_tick))
        } else {
            futuresStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.red_cross))
        }

        // Same display rule as the master card: the localised not-set text when the key is empty,
        // otherwise the key followed by "...".
        val apiKeyText = if (infoItem.apiKey().isEmpty()) {
            StringResources.getString(R.string.api_key_not_set)
        } else {
            infoItem.apiKey() + "..."
        }
        apiKeyShortValue?.text = apiKeyText
        lastCheckedLabel?.text = infoItem.lastChecked()

        // The sheet is shown first and then pushed, so dialogStack holds only sheets that are
        // already showing.
        sheetDialog.show()
        dialogStack.add(sheetDialog)
    }

    /**
     * Builds the positions sheet for one account. Both the closed and open lists are loaded now,
     * and the tab layout swaps between their adapters, so changing tabs needs no new data.
     */
    override fun showPositionsDialog(userItem: CTBkUserInfoItem, showOpenPositions: Boolean) {
        val sheetDialog = BottomSheetDialog(requireContext(), R.style.ModalBottomSheetDialog)
        // Stored so that refreshPositions can reach this sheet's recycler while it is open.
        positionsDialog = sheetDialog
        sheetDialog.setContentView(R.layout.ctme_positions_list_view)
        // On dismiss, the field is cleared, the newest stack entry is popped and the presenter is
        // told, in that order.
        sheetDialog.setOnDismissListener {
            positionsDialog = null
            if (dialogStack.isNotEmpty()) {
                dialogStack.removeAt(dialogStack.lastIndex)
            }
            presenter?.positionsDismissed()
        }

        val titleLabel = sheetDialog.findViewById<TextView?>(R.id.titleLabel)
        val subTitleLabel = sheetDialog.findViewById<TextView?>(R.id.subTitleLabel)
        val auxButton = sheetDialog.findViewById<ImageView?>(R.id.auxButton)
        val closeButton = sheetDialog.findViewById<View?>(R.id.closeButton)
        val positionsContainerView = sheetDialog.findViewById<View?>(R.id.positionsContainerView)
        val positionsRecyclerView =
            sheetDialog.findViewById<RecyclerView?>(R.id.positionsRecyclerView)
        val notFoundContainerView = sheetDialog.findViewById<View?>(R.id.notFoundContainerView)
        val notFoundText = sheetDialog.findViewById<TextView?>(R.id.notFoundText)
        val tabLayout = sheetDialog.findViewById<TabLayout?>(R.id.positionStatusTabLayout)

        // Close calls closePositionsDialog rather than dismissing directly, leaving the decision
        // to the presenter.
        closeButton?.setOnClickListener {
            presenter?.closePositionsDialog()
        }

        titleLabel?.text = StringResources.getString(R.string.positions)
        subTitleLabel?.isVisible = true
        subTitleLabel?.text = userItem.alias()
        notFoundText?.text = StringResources.getString(R.string.no_positions)

        // Open positions can be viewed or closed. Both actions send the tapped position to the
        // presenter.
        val openPositionsAdapter = OpenPositionsAdapter(requireContext())
        openPositionsAdapter.setClickListener(object : OpenPositionsAdapter.PositionClickListener {
            override fun onViewPosition(position: CTMEPositionItem) {
                presenter?.viewPosition(position)
            }

            override fun onClosePosition(position: CTMEPositionItem) {
                presenter?.closePosition(position)
            }
        })

        // Closed positions can be viewed or ignored. Ignoring also sends userItem, so the
        // presenter knows which account the position belongs to.
        val closedPositionsAdapter = ClosedPositionsAdapter(requireContext())
        closedPositionsAdapter.setActionListener(object : ClosedPositionsAdapter.PositionActionListener {
            override fun onViewPosition(position: CTMEPositionItem) {
                presenter?.viewPosition(position)
            }

            override fun onIgnorePosition(position: CTMEPositionItem) {
                presenter?.ignoreClosedPosition(userItem, position)
            }
        })

        // The recycler starts with the closed adapter, which matches tab 0 being selected when the
        // sheet is built.
        positionsRecyclerView?.apply {
            setHasFixedSize(true)
            setAdapter(closedPositionsAdapter)
            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        }

        // Both lists are set before any tab change, so the tab listener only has to swap adapters.
        closedPositionsAdapter.setItems(userItem.closedPositionList())
        openPositionsAdapter.setItems(userItem.openPositionList())

        // The first empty-state check uses hasPositions, the same test tab 0 applies.
        if (userItem.hasPositions()) {
            positionsContainerView?.isVisible = true
            notFoundContainerView?.isVisible = false
        } else {
            positionsContainerView?.isVisible = false
            notFoundContainerView?.isVisible = true
        }

        // Tab 0 shows the closed adapter and checks hasPositions. Tab 1 shows the open adapter and
        // checks hasOpenPositions. Any other tab index keeps the closed adapter.
        tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}

            override fun onTabSelected(tab: TabLayout.Tab) {
                // Starts as the closed adapter, so a tab position outside 0 and 1 still assigns a
                // valid adapter.
                var adapter: RecyclerView.Adapter<*> = closedPositionsAdapter
                when (tab.position) {
                    0 -> {
                        adapter = closedPositionsAdapter
                        if (userItem.hasPositions()) {
                            positionsContainerView?.isVisible = true
                            notFoundContainerView?.isVisible = false
                        } else {
                            positionsContainerView?.isVisible = false
                            notFoundContainerView?.isVisible = true
                        }
                    }

                    1 -> {
                        adapter = openPositionsAdapter
                        if (userItem.hasOpenPositions()) {
                            positionsContainerView?.isVisible = true
                            notFoundContainerView?.isVisible = false
                        } else {
                            positionsContainerView?.isVisible = false
                            notFoundContainerView?.isVisible = true
                        }
                    }
                }
                // The adapter is swapped rather than its items, so each adapter keeps its own
                // listener and list.
                positionsRecyclerView?.adapter = adapter
            }
        })

        // The tab listener is added first so that selecting tab 1 here runs onTabSelected and
        // swaps in openPositionsAdapter. When showOpenPositions is true, tab 1 is selected and
        // shows openPositionsAdapter. When it is false, tab 0 stays selected with
        // closedPositionsAdapter.
        if (showOpenPositions && tabLayout != null) {
            // If the layout has fewer than two tabs, getTabAt returns null and tab 0 stays
            // selected.
            tabLayout.getTabAt(1)?.select()
        }

        // Shown and then pushed, like every other sheet.
        sheetDialog.show()
        dialogStack.add(sheetDialog)
    }

    /**
     * Refreshes whichever list the positions sheet is showing. The adapter's type, not the
     * selected tab, decides which empty-state test to apply. No new lists are passed in, so each
     * adapter's reload works from its own data.
     */
    override fun refreshPositions(userItem: CTBkUserInfoItem) {
        // No-op when the positions sheet is not open.
        val dialog = positionsDialog ?: return
        val positionsRecyclerView = dialog.findViewById<RecyclerView?>(R.id.positionsRecyclerView)
        val positionsContainerView = dialog.findViewById<View?>(R.id.positionsContainerView)
        val notFoundContainerView = dialog.findViewById<View?>(R.id.notFoundContainerView)

        val currentAdapter = positionsRecyclerView?.adapter
        // The closed list uses hasPositions and the open list uses hasOpenPositions, the same
        // pairing as the tab listener.
        if (currentAdapter is ClosedPositionsAdapter) {
            currentAdapter.reload()
            if (userItem.hasPositions()) {
                positionsContainerView?.isVisible = true
                notFoundContainerView?.isVisible = false
            } else {
                positionsContainerView?.isVisible = false
                notFoundContainerView?.isVisible = true
            }
        } else if (currentAdapter is OpenPositionsAdapter) {
            currentAdapter.reload()
            if (userItem.hasOpenPositions()) {
                positionsContainerView?.isVisible = true
                notFoundContainerView?.isVisible = false
            } else {
                positionsContainerView?.isVisible = false
                notFoundContainerView?.isVisible = true
            }
        }
    }

    /**
     * A confirmation sheet. Close and cancel both go through onCloseRequested, and confirm sends
     * the account and the position to ignorePosition.
     */
    override fun showIgnorePositionDialog(userItem: CTBkUserInfoItem, position: CTMEPositionItem) {
        val sheetDialog = BottomSheetDialog(requireContext(), R.style.ModalBottomSheetDialog)
        sheetDialog.setContentView(R.layout.sc_generic_confirm_view)
        sheetDialog.setOnDismissListener {
            if (dialogStack.isNotEmpty()) {
                dialogStack.removeAt(dialogStack.lastIndex)
            }
        }

        val titleLabel = sheetDialog.findViewById<TextView?>(R.id.titleLabel)
        val descriptionLabel = sheetDialog.findViewById<TextView?>(R.id.descriptionLabel)
        val closeButton = sheetDialog.findViewById<View?>(R.id.closeButton)
        val cancelButton = sheetDialog.findViewById<View?>(R.id.cancelButton)
        val confirmButton = sheetDialog.findViewById<View?>(R.id.confirmButton)

        closeButton?.setOnClickListener {
            presenter?.onCloseRequested()
        }
        cancelButton?.setOnClickListener {
            presenter?.onCloseRequested()
        }
        confirmButton?.setOnClickListener {
            presenter?.ignorePosition(userItem, position)
        }

        titleLabel?.text = StringResources.getString(R.string.ignore_position)
        descriptionLabel?.text =
            StringResources.getString(R.string.ignore_position_confirm_messsage)

        sheetDialog.show()
        dialogStack.add(sheetDialog)
    }

    /**
     * Builds the sheet that edits one account and returns with no sheet when item has no update
     * request. Every control writes straight into user and marks the changed field with a
     * CTUpdateUserInfoType on updateRequest, then enables save. Saving itself is saveUserConfig,
     * which takes no arguments.
     */
    override fun showConfigureUserDialog(item: CopyTradingUserItem) {
        val updateRequest = item.updateRequest() ?: return
        val user = updateRequest.userItem()
        val sheetDialog = BottomSheetDialog(requireContext(), R.style.ModalBottomSheetDialog)
        // Assigned before the first bindConfigureUser call, because that method returns at once
        // when this field is null.
        configureUserDialog = sheetDialog
        sheetDialog.setContentView(R.layout.ct_configure_user_view)
        // Pops the newest stack entry, clears the field so later binds stop, and tells the
        // presenter the sheet closed.
        sheetDialog.setOnDismissListener {
            if (dialogStack.isNotEmpty()) {
                dialogStack.removeAt(dialogStack.lastIndex)
            }
            configureUserDialog = null
            presenter?.configureUserDismissed()
        }

        // Opens the sheet fully expanded rather than at its peek height, so the whole form is
        // visible. The behaviour can only be reached once the sheet's frame exists, which is why
        // this runs on show.
        sheetDialog.setOnShowListener {
            val dialog = it as BottomSheetDialog
            val bottomSheetView =
                dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            bottomSheetView?.let { view ->
                val behavior = BottomSheetBehavior.from<FrameLayout>(view)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        val accountImage = sheetDialog.findViewById<ImageView?>(R.id.accountImage)
        val titleLabel = sheetDialog.findViewById<TextView?>(R.id.titleLabel)
        val accountAliasTextField = sheetDialog.findViewById<TextView?>(R.id.accountAliasTextField)
        val closeButton = sheetDialog.findViewById<View?>(R.id.closeButton)
        val enabledContainerView = sheetDialog.findViewById<View?>(R.id.enabledContainerView)
        val spotEnableView = sheetDialog.findViewById<View?>(R.id.spotEnableView)
        val spotEnabledCheckBox =
            sheetDialog.findViewById<AppCompatCheckBox?>(R.id.spotEnabledCheckBox)
        val futuresEnableView = sheetDialog.findViewById<View?>(R.id.futuresEnableView)
        val futuresEnabledCheckBox =
            sheetDialog.findViewById<AppCompatCheckBox?>(R.id.futuresEnabledCheckBox)
        val tradingModeView = sheetDialog.findViewById<View?>(R.id.tradingModeView)
        val tradingModeContainer = sheetDialog.findViewById<View?>(R.id.tradingModeContainer)
        val tradingModeTitle = sheetDialog.findViewById<TextView?>(R.id.tradingModeTitle)
        val spotButton = sheetDialog.findViewById<View?>(R.id.spotButton)
        val futuresButton = sheetDialog.findViewById<View?>(R.id.futuresButton)
        val selectedTradingModeLabel =
            sheetDialog.findViewById<TextView?>(R.id.selectedTradingMode)
        val pausedContainerView = sheetDialog.findViewById<View?>(R.id.pauseContainer)
        val pausedCheckBox = sheetDialog.findViewById<AppCompatCheckBox?>(R.id.isPauseEnabledCheckBox)
        val setApiKeysButton = sheetDialog.findViewById<View?>(R.id.setApiKeysButton)
        val resetUserButton = sheetDialog.findViewById<View?>(R.id.resetUserButton)
        val deleteUserButton = sheetDialog.findViewById<View?>(R.id.deleteUserButton)
        val deleteApiKeysButton = sheetDialog.findViewById<View?>(R.id.deleteApiKeysButton)
        val accountExtraInfoContainer =
            sheetDialog.findViewById<View?>(R.id.accountExtraInfoContainer)
        val accountEmailTextField = sheetDialog.findViewById<TextView?>(R.id.accountEmailTextField)
        val accountNotesTextField = sheetDialog.findViewById<TextView?>(R.id.accountNotesTextField)
        val cancelUnfilledView = sheetDialog.findViewById<View?>(R.id.cancelUnfilledView)
        val cancelUnfilledCheckBox =
            sheetDialog.findViewById<AppCompatCheckBox?>(R.id.cancelUnfilledCheckBox)
        val copyOnFillView = sheetDialog.findViewById<View?>(R.id.copyOnFillView)
        val copyOnFillCheckBox = sheetDialog.findViewById<AppCompatCheckBox?>(R.id.copyOnFillCheckBox)
        val cancelButton = sheetDialog.findViewById<View?>(R.id.cancelButton)
        val saveButton = sheetDialog.findViewById<Button?>(R.id.saveButton)

        // The master account gets the primary tint, as in the options sheet. Copier accounts keep
        // the layout colour.
        if (updateRequest.isMasterRequest() && accountImage != null) {
            ImageViewCompat.setImageTintList(
                accountImage, ColorStateList.valueOf(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorPrimary
                    )
                )
            )
        }

        if (updateRequest.isMasterRequest()) {
            titleLabel?.text = StringResources.getString(R.string.configure_master_account)
        } else {
            titleLabel?.text = StringResources.getString(R.string.configure_copier_account)
        }

        // afterTextChanged also fires for programmatic setText calls, not just for typing. Those
        // made by bindConfigureUser are ignored.
        accountAliasTextField?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
            }

            // Without this guard, the alias set by bindConfigureUser would mark ALIAS as changed
            // and enable save each time the sheet is bound.
            override fun afterTextChanged(p0: Editable) {
                if (bindingConfigureUser) return
                user.setAlias(accountAliasTextField.text.toString())
                updateRequest.markChanged(CTUpdateUserInfoType.ALIAS)
                applyPositiveButtonStyle(saveButton)
            }
        })

        tradingModeTitle?.text = StringResources.getString(R.string.trading_mode) + ":"

        // A master account gets the separate spot and futures checkboxes. A copier gets a single
        // trading mode instead, shown either as a fixed label or as a two-button picker.
        if (updateRequest.isMasterRequest()) {
            tradingModeView?.isVisible = false
            enabledContainerView?.isVisible = true

            // A click listener, not a checked-change listener, so bindConfigureUser can set
            // isChecked without marking the field changed. Clicks and performClick from the row
            // view still reach it.
            spotEnabledCheckBox?.setOnClickListener {
                user.setSpotEnabled(spotEnabledCheckBox.isChecked)
                updateRequest.markChanged(CTUpdateUserInfoType.COPY_SPOT_ENABLED)
                applyPositiveButtonStyle(saveButton)
            }

            futuresEnabledCheckBox?.setOnClickListener {
                user.setFuturesEnabled(futuresEnabledCheckBox.isChecked)
                updateRequest.markChanged(CTUpdateUserInfoType.COPY_FUTURES_ENABLED)
                applyPositiveButtonStyle(saveButton)
            }
        } else {
            tradingModeView?.isVisible = true
            enabledContainerView?.isVisible = false

            // A copier that is already configured cannot change mode. Its mode is shown as a label
            // and the pause row becomes available.
            if (user.isConfigured()) {
                tradingModeContainer?.isVisible = false
                selectedTradingModeLabel?.isVisible = true
                pausedContainerView?.isVisible = true

                // Futures enabled takes precedence. Example: spot and futures both enabled give
                // the FUTURES label; futures off gives EXCHANGE.
                val marketType =
                    if (user.isFuturesEnabled()) "FUTURES" else "EXCHANGE"
                selectedTradingModeLabel?.text = FormatUtils.getMarketTypeLabel(marketType, false)
            } else {
                tradingModeContainer?.isVisible = true
                selectedTradingModeLabel?.isVisible = false

                // Spot and futures are exclusive for a copier: this sets spot on and futures off,
                // marks both fields, and rebinds so the selected-button highlight moves.
                spotButton?.setOnClickListener {
                    user.setSpotEnabled(true)
                    user.setFuturesEnabled(false)
                    updateRequest.markChanged(CTUpdateUserInfoType.COPY_SPOT_ENABLED)
                    updateRequest.markChanged(CTUpdateUserInfoType.COPY_FUTURES_ENABLED)
                    applyPositiveButtonStyle(saveButton)
                    bindConfigureUser(item)
                }

                // The mirror of the spot button: futures on, spot off, both fields marked, then a
                // rebind.
                futuresButton?.setOnClickListener {
                    user.setSpotEnabled(false)
                    user.setFuturesEnabled(true)
                    updateRequest.markChanged(CTUpdateUserInfoType.COPY_SPOT_ENABLED)
                    updateRequest.markChanged(CTUpdateUserInfoType.COPY_FUTURES_ENABLED)
                    applyPositiveButtonStyle(saveButton)
                    bindConfigureUser(item)
                }
            }
        }

        // Only configured accounts can be paused. For the rest, the pause row is hidden.
        if (user.isConfigured()) {
            pausedContainerView?.setOnClickListener {
                pausedCheckBox?.performClick()
            }
            // The initial state is set before the listener is attached, so it does not count as a
            // change.
            pausedCheckBox?.isChecked = user.isPaused()
            // A checked-change listener, which fires for both taps and performClick from the row.
            // bindConfigureUser never sets this checkbox, so rebinding does not loop back into
            // this listener.
            pausedCheckBox?.setOnCheckedChangeListener { _, isChecked ->
                user.setPaused(isChecked)
                updateRequest.markChanged(CTUpdateUserInfoType.PAUSED)
                // Rebinds before restyling, though bindConfigureUser already ends with save
                // enabled.
                bindConfigureUser(item)
                applyPositiveButtonStyle(saveButton)
            }
        } else {
            pausedContainerView?.isVisible = false
        }

        // Reset and delete only apply to an existing account, so both are hidden until the user is
        // configured.
        deleteUserButton?.isVisible = user.isConfigured()
        resetUserButton?.isVisible = user.isConfigured()

        // Email, notes and the order options are shown only for copiers.
        if (updateRequest.isMasterRequest()) {
            accountExtraInfoContainer?.isVisible = false
        } else {
            accountExtraInfoContainer?.isVisible = true

            accountEmailTextField?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                }

                // Guarded like the alias watcher, so the email set by bindConfigureUser is not
                // marked as a user edit.
                override fun afterTextChanged(p0: Editable) {
                    if (bindingConfigureUser) return
                    user.setEmail(accountEmailTextField.text.toString())
                    updateRequest.markChanged(CTUpdateUserInfoType.EMAIL)
                    applyPositiveButtonStyle(saveButton)
                }
            })
            accountNotesTextField?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                }

                // Same guard for notes: only typed changes mark NOTES and enable save.
                override fun afterTextChanged(p0: Editable) {
                    if (bindingConfigureUser) return
                    user.setNotes(accountNotesTextField.text.toString())
                    updateRequest.markChanged(CTUpdateUserInfoType.NOTES)
                    applyPositiveButtonStyle(saveButton)
                }
            })
            // Click listeners, like the spot and futures checkboxes, so setting isChecked in
            // bindConfigureUser does not mark the option changed.
            cancelUnfilledCheckBox?.setOnClickListener {
                user.setCancelUnfilled(cancelUnfilledCheckBox.isChecked)
                updateRequest.markChanged(CTUpdateUserInfoType.CANCEL_UNFILLED_AT_CLOSE)
                applyPositiveButtonStyle(saveButton)
            }

            copyOnFillCheckBox?.setOnClickListener {
                user.setCopyOnFilled(copyOnFillCheckBox.isChecked)
                updateRequest.markChanged(CTUpdateUserInfoType.COPY_ON_FILLED)
                applyPositiveButtonStyle(saveButton)
            }
        }

        // Tapping a whole row forwards to its checkbox's performClick, which toggles the box and
        // runs the click listener above. A missing checkbox makes the row tap do nothing.
        spotEnableView?.setOnClickListener { spotEnabledCheckBox?.performClick() }
        futuresEnableView?.setOnClickListener { futuresEnabledCheckBox?.performClick() }
        cancelUnfilledView?.setOnClickListener { cancelUnfilledCheckBox?.performClick() }
        copyOnFillView?.setOnClickListener { copyOnFillCheckBox?.performClick() }

        // The sheet's action buttons call the presenter with no arguments, so the presenter works
        // from its own copy of the request.
        closeButton?.setOnClickListener { presenter?.onCloseRequested() }
        resetUserButton?.setOnClickListener { presenter?.resetUserConfig() }
        deleteUserButton?.setOnClickListener { presenter?.deleteUserFromConfig() }
        deleteApiKeysButton?.setOnClickListener { presenter?.deleteApiKeysFromConfig() }
        // In this sheet, cancel calls cancelCredentials, the same presenter method as the
        // credentials sheet's cancel button.
        cancelButton?.setOnClickListener { presenter?.cancelCredentials() }
        setApiKeysButton?.setOnClickListener { presenter?.setApiKeysFromConfig() }
        saveButton?.setOnClickListener { presenter?.saveUserConfig() }

        // bindConfigureUser sets the alias, email and notes text, which the text watchers above
        // ignore, and it ends by styling save as enabled. The grey style below is applied
        // afterwards so the sheet opens with save disabled until the user edits something.
        bindConfigureUser(item)
        saveButton?.isClickable = false
        saveButton?.background =
            ContextCompat.getDrawable(requireContext(), R.drawable.rounded_greyed_button)
        saveButton?.setTextColor(
            FormatUtils.resolveThemeColor(requireContext(), R.attr.disabledButtonTextColor)
        )

        sheetDialog.show()
        dialogStack.add(sheetDialog)
    }

    /**
     * Lets the presenter redraw the open configure sheet after it changes the request, for example
     * after a key update.
     */
    override fun refreshConfigureUser(item: CopyTradingUserItem) {
        bindConfigureUser(item)
    }

    /**
     * Copies the current state of the update request's user into the open configure sheet. It
     * returns without effect when no configure sheet is open or item has no update request. Text
     * fields are set inside the bindingConfigureUser window so their watchers ignore them, and the
     * method always ends with save styled as enabled.
     */
    fun bindConfigureUser(item: CopyTradingUserItem) {
        val dialog = configureUserDialog ?: return
        val userItem = item.updateRequest()?.userItem() ?: return

        val accountAliasTextField = dialog.findViewById<TextView?>(R.id.accountAliasTextField)
        val spotButton = dialog.findViewById<View?>(R.id.spotButton)
        val spotButtonLabel = dialog.findViewById<TextView?>(R.id.spotButtonLabel)
        val futuresButton = dialog.findViewById<View?>(R.id.futuresButton)
        val futuresButtonLabel = dialog.findViewById<TextView?>(R.id.futuresButtonLabel)
        val spotEnabledCheckBox =
            dialog.findViewById<AppCompatCheckBox?>(R.id.spotEnabledCheckBox)
        val futuresEnabledCheckBox =
            dialog.findViewById<AppCompatCheckBox?>(R.id.futuresEnabledCheckBox)
        val apiKeyText = dialog.findViewById<TextView?>(R.id.apiKeyText)
        val spotStatusImage = dialog.findViewById<ImageView?>(R.id.spotStatusImage)
        val futuresStatusImage = dialog.findViewById<ImageView?>(R.id.futuresStatusImage)
        val deleteApiKeysButton = dialog.findViewById<View?>(R.id.deleteApiKeysButton)
        val accountEmailTextField = dialog.findViewById<TextView?>(R.id.accountEmailTextField)
        val accountNotesTextField = dialog.findViewById<TextView?>(R.id.accountNotesTextField)
        val cancelUnfilledCheckBox =
            dialog.findViewById<AppCompatCheckBox?>(R.id.cancelUnfilledCheckBox)
        val copyOnFillCheckBox =
            dialog.findViewById<AppCompatCheckBox?>(R.id.copyOnFillCheckBox)
        val saveButton = dialog.findViewById<Button?>(R.id.saveButton)

        // The flag is raised only around setText calls, because the text watchers check it but the
        // checkbox click listeners do not need it.
        bindingConfigureUser = true
        accountAliasTextField?.text = userItem.alias()
        bindingConfigureUser = false
        // Setting isChecked does not run the click listeners, so these lines only redraw the
        // boxes.
        spotEnabledCheckBox?.isChecked = userItem.isSpotEnabled()
        futuresEnabledCheckBox?.isChecked = userItem.isFuturesEnabled()
        cancelUnfilledCheckBox?.isChecked = userItem.isCancelUnfilled()
        copyOnFillCheckBox?.isChecked = userItem.isCopyOnFill()

        // The two-part mode picker highlights the left segment when spot is enabled and the right
        // segment otherwise, so an account with neither mode enabled shows futures highlighted.
        if (userItem.isSpotEnabled()) {
            spotButton?.background =
                ContextCompat.getDrawable(requireContext(), R.drawable.rounded_selected_left_section_button_2)
            spotButtonLabel?.setTextColor(
                FormatUtils.resolveThemeColor(requireContext(), R.attr.textPrimaryColor)
            )
            futuresButton?.background = null
            futuresButtonLabel?.setTextColor(
                FormatUtils.resolveThemeColor(requireContext(), R.attr.textSecondaryColor)
            )
        } else {
            spotButton?.background = null
            spotButtonLabel?.setTextColor(
                FormatUtils.resolveThemeColor(requireContext(), R.attr.textSecondaryColor)
            )
            futuresButton?.background =
                ContextCompat.getDrawable(requireContext(), R.drawable.rounded_selected_right_section_button_2)
            futuresButtonLabel?.setTextColor(
                FormatUtils.resolveThemeColor(requireContext(), R.attr.textPrimaryColor)
            )
        }

        // Same display rule as elsewhere: the localised not-set text when empty, otherwise the key
        // followed by "...".
        val configStatus = if (userItem.apiKey().isEmpty()) {
            StringResources.getString(R.string.api_key_not_set)
        } else {
            userItem.apiKey() + "..."
        }
        apiKeyText?.text = configStatus

        if (userItem.isSpotApiValid()) {
            spotStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.green_tick))
        } else {
            spotStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.red_cross))
        }
        if (userItem.isFuturesApiValid()) {
            futuresStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.green_tick))
        } else {
            futuresStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.red_cross))
        }

        // Delete keys is offered only when a key is stored.
        deleteApiKeysButton?.isVisible = userItem.apiKey().isNotEmpty()

        bindingConfigureUser = true
        accountEmailTextField?.text = userItem.email()
        accountNotesTextField?.text = userItem.notes()
        bindingConfigureUser = false

        // Every bind leaves save enabled, so a mode choice or pause change can be saved.
        // showConfigureUserDialog greys it out again after its first bind.
        saveButton?.isClickable = true
        saveButton?.background =
            ContextCompat.getDrawable(requireContext(), R.drawable.rounded_positive_button)
        saveButton?.setTextColor(
            FormatUtils.resolveThemeColor(requireContext(), R.attr.textPrimaryColor)
        )
    }

    /**
     * Draws the result of a key check into the open credentials sheet. With no sheet open, every
     * lookup returns null and nothing changes. An invalid result shows the error message.
     * Otherwise the permission rows are rebuilt, and the overall status depends on whether the
     * account type has a usable permission.
     */
    override fun showApiPermissions(item: CopyTradingUserItem) {
        val permissionsItem = item.apiPermissions()

        val bottomContainer = credentialsDialog?.findViewById<View?>(R.id.apiStatusContainer)
        val bottomDetailContainer =
            credentialsDialog?.findViewById<View?>(R.id.apiStatusDetailContainer)
        val generalStatusText = credentialsDialog?.findViewById<TextView?>(R.id.apiKeyGeneralStatus)
        val generalStatusImage =
            credentialsDialog?.findViewById<ImageView?>(R.id.apiKeyGeneralStatusImage)
        val errorContainer = credentialsDialog?.findViewById<View?>(R.id.apiErrorContainer)
        val permissionsContainer =
            credentialsDialog?.findViewById<View?>(R.id.apiPermissionsContainer)
        val permissionsValuesContainer =
            credentialsDialog?.findViewById<ViewGroup?>(R.id.apiPermissionsValuesContainer)
        val apiErrorMessage = credentialsDialog?.findViewById<TextView?>(R.id.apiErrorMessage)
        val saveButton = credentialsDialog?.findViewById<TextView?>(R.id.saveButton)

        // Invalid keys hide the permissions list and show the error text from the permissions
        // item.
        if (permissionsItem.isInvalid()) {
            errorContainer?.visibility = View.VISIBLE
            permissionsContainer?.visibility = View.GONE
            generalStatusText?.text = StringResources.getString(R.string.not_valid_api_keys)
            generalStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.red_cross))
            apiErrorMessage?.text = permissionsItem.errorMessage
        } else {
            errorContainer?.visibility = View.GONE
            permissionsContainer?.visibility = View.VISIBLE

            // Limpiar permisos anteriores
            permissionsValuesContainer?.removeAllViews()

            // Para master o copier, validamos EXCHANGE o FUTURES
            val updateRequest = item.updateRequest()
            // A missing update request counts as a copier.
            val isMasterRequest = updateRequest?.isMasterRequest() == true

            // A master account passes with either EXCHANGE or FUTURES. A copier passes with any
            // one of the four flags for spot or contract reading or writing. Example: a copier
            // with only isContractRead passes.
            val hasValidPermission = if (isMasterRequest) {
                // Para master debe tener EXCHANGE o FUTURES
                permissionsItem.hasPermission("EXCHANGE") || permissionsItem.hasPermission(
                    "FUTURES"
                )
            } else {
                // Para copier también verificamos EXCHANGE o FUTURES
                permissionsItem.isSpotRead || permissionsItem.isSpotWrite || permissionsItem.isContractRead || permissionsItem.isContractWrite
            }

            // The status only reports whether the permissions are usable. The rows below still
            // list each permission on its own.
            if (!hasValidPermission) {
                generalStatusText?.text = StringResources.getString(R.string.not_valid_permissions)
                generalStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.red_cross))
            } else {
                generalStatusText?.text = StringResources.getString(R.string.valid_api_keys)
                generalStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.green_tick))
            }

            // One row per permission: green tick when granted, red cross otherwise, labelled by
            // permissionName.
            val perms = permissionsItem.permissions
            for (perm in perms) {
                val inflater =
                    requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // Inflated with a null parent, so the root layout params in the row XML are not
                // applied, and addView gives the row the container's default params.
                val permissionView = inflater.inflate(
                    R.layout.sc_check_credentials_permission_view, null
                )
                val statusImage =
                    permissionView?.findViewById<ImageView?>(R.id.apiPermissionStatusImage)
                val permissionValue =
                    permissionView?.findViewById<TextView?>(R.id.apiPermissionValue)
                if (permissionsItem.isGranted(perm)) {
                    statusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.green_tick))
                } else {
                    statusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.red_cross))
                }
                permissionValue?.text = permissionName(perm)
                permissionsValuesContainer?.addView(permissionView)
            }
        }

        // The status area is made visible in both branches, since showCheckCredentialsDialog
        // starts with it hidden.
        bottomContainer?.isVisible = true
        bottomDetailContainer?.isVisible = true
        generalStatusText?.isVisible = true
        generalStatusImage?.isVisible = true

        // After a check, save is greyed out until any key, secret or passphrase edit runs the
        // watchers that enable it again.
        saveButton?.isClickable = false
        saveButton?.background =
            ContextCompat.getDrawable(requireContext(), R.drawable.rounded_greyed_button)
        saveButton?.setTextColor(
            FormatUtils.resolveThemeColor(requireContext(), R.attr.disabledButtonTextColor)
        )
    }

    /**
     * An exhaustive when with no else branch, so any new ApiPermission value must get a label here
     * before this compiles.
     */
    private fun permissionName(permission: AppConstants.ApiPermission): String = when (permission) {
        AppConstants.ApiPermission.SPOT_READING -> StringResources.getString(R.string.permission_spot_reading)
        AppConstants.ApiPermission.SPOT_TRADING -> StringResources.getString(R.string.permission_spot_trading)
        AppConstants.ApiPermission.FUTURES_READING -> StringResources.getString(R.string.permission_futures_reading)
        AppConstants.ApiPermission.FUTURES_TRADING -> StringResources.getString(R.string.permission_futures_trading)
    }

    /**
     * Shows a list of options with one preselected and passes the tapped index to callback. This
     * method does not dismiss the sheet on selection; closing goes through the presenter.
     */
    override fun showSelector(
        title: String,
        options: ArrayList<String>,
        selectedIndex: Int,
        callback: ((Int) -> Unit)?
    ) {
        val sheetDialog = BottomSheetDialog(requireContext(), R.style.ModalBottomSheetDialog)
        sheetDialog.setContentView(R.layout.sc_selector_detail_view)
        sheetDialog.setOnDismissListener {
            if (dialogStack.isNotEmpty()) {
                dialogStack.removeAt(dialogStack.lastIndex)
            }
        }

        val titleLabel = sheetDialog.findViewById<TextView?>(R.id.titleLabel)
        val closeButton = sheetDialog.findViewById<View?>(R.id.closeButton)
        val selectorRecyclerView = sheetDialog.findViewById<RecyclerView?>(R.id.selectorRecyclerView)

        closeButton?.setOnClickListener {
            presenter?.onCloseRequested()
        }

        titleLabel?.text = title

        // A null callback makes selection do nothing.
        val adapter = SelectorAdapter(requireContext(), options, selectedIndex)
        adapter.setOnItemSelected { index ->
            callback?.invoke(index)
        }

        selectorRecyclerView?.apply {
            setHasFixedSize(true)
            setAdapter(adapter)
            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        }

        sheetDialog.show()
        dialogStack.add(sheetDialog)
    }

    /**
     * Builds the sheet for entering an API key, secret and passphrase. Each field reports its
     * changes to the presenter, and the check result arrives later through showApiPermissions. The
     * status area starts hidden.
     */
    override fun showCheckCredentialsDialog(item: CopyTradingUserItem) {
        val sheetDialog = BottomSheetDialog(requireContext(), R.style.ModalBottomSheetDialog)
        // Stored so the permission and credential methods can update this sheet while it is open.
        // The dismiss listener clears it and tells the presenter.
        credentialsDialog = sheetDialog
        sheetDialog.setContentView(R.layout.sc_check_credentials_view)
        sheetDialog.setOnDismissListener {
            if (dialogStack.isNotEmpty()) {
                dialogStack.removeAt(dialogStack.lastIndex)
            }
            credentialsDialog = null
            presenter?.onCredentialsDismissed()
        }

        sheetDialog.setOnShowListener {
            val dialog = it as BottomSheetDialog
            val bottomSheetView =
                dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            bottomSheetView?.let { view ->
                val behavior = BottomSheetBehavior.from<FrameLayout>(view)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        val titleLabel = sheetDialog.findViewById<TextView?>(R.id.titleLabel)
        val accountTitle = sheetDialog.findViewById<TextView?>(R.id.accountTitle)
        val closeButton = sheetDialog.findViewById<View?>(R.id.closeButton)
        val tutorialButton = sheetDialog.findViewById<View?>(R.id.tutorialButton)
        val scanQRContainerButton = sheetDialog.findViewById<View?>(R.id.scanQRContainer)
        val apiKeyTextField = sheetDialog.findViewById<EditText?>(R.id.apiKeyTextField)
        val apiKeyPasteButton = sheetDialog.findViewById<View?>(R.id.apiKeyPasteButton)
        val apiSecretTextField = sheetDialog.findViewById<EditText?>(R.id.apiSecretTextField)
        val apiSecretPasteButton = sheetDialog.findViewById<View?>(R.id.apiSecretPasteButton)
        val apiPassphraseContainer = sheetDialog.findViewById<View?>(R.id.apiPassphraseContainer)
        val apiPassphraseTextField = sheetDialog.findViewById<EditText?>(R.id.apiPassphraseTextField)
        val apiPassphrasePasteButton =
            sheetDialog.findViewById<View?>(R.id.apiPassphrasePasteButton)
        val cancelButton = sheetDialog.findViewById<View?>(R.id.cancelButton)
        val saveButton = sheetDialog.findViewById<Button?>(R.id.saveButton)
        val restrictedIPContainer = sheetDialog.findViewById<View?>(R.id.restrictedIPContainer)
        val restrictedIPListValue = sheetDialog.findViewById<TextView?>(R.id.restrictedIPListValue)
        val restrictedIPTutorialButton =
            sheetDialog.findViewById<View?>(R.id.restrictedIPTutorialButton)
        val restrictedIPsCopyButton = sheetDialog.findViewById<View?>(R.id.restrictedIPsCopyButton)
        val updateCredentialsTipLabel = sheetDialog.findViewById<TextView?>(R.id.updateCredentialsTip)
        val apiStatusContainer = sheetDialog.findViewById<View?>(R.id.apiStatusContainer)
        val apiStatusDetailContainer =
            sheetDialog.findViewById<View?>(R.id.apiStatusDetailContainer)
        val apiKeyGeneralStatus = sheetDialog.findViewById<View?>(R.id.apiKeyGeneralStatus)
        val apiKeyGeneralStatusImage =
            sheetDialog.findViewById<ImageView?>(R.id.apiKeyGeneralStatusImage)
        val chooseAPIContainer = sheetDialog.findViewById<View?>(R.id.chooseAPIContainer)
        val chooseAPIButton = sheetDialog.findViewById<View?>(R.id.chooseAPIButton)

        // The tip shows the localised connect text with a fixed exchange name filled in.
        updateCredentialsTipLabel?.text =
            StringResources.getString(R.string.set_your_api_keys_connect, "Bitget")

        titleLabel?.text = StringResources.getString(R.string.configure_api_keys)
        accountTitle?.text = item.updateRequest()?.userItem()?.alias()
        // The stored credentials are filled in before the text watchers are attached, so these
        // first setText calls do not report changes to the presenter or enable save.
        apiKeyTextField?.setText(item.credentials().apiKey)
        apiSecretTextField?.setText(item.credentials().apiSecret)
        apiPassphraseTextField?.setText(item.credentials().passphrase)

        closeButton?.setOnClickListener {
            presenter?.onCloseRequested()
        }
        tutorialButton?.setOnClickListener {
            presenter?.openTutorial()
        }
        restrictedIPTutorialButton?.setOnClickListener {
            presenter?.openRestrictedIpTutorial()
        }
        scanQRContainerButton?.setOnClickListener {
            presenter?.scanQrCode()
        }
        cancelButton?.setOnClickListener {
            presenter?.cancelCredentials()
        }
        saveButton?.setOnClickListener {
            presenter?.saveCredentials()
        }

        // Every change is sent, typed, pasted or set by setApiCredentials, and save is enabled on
        // each one.
        apiKeyTextField?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable) {
                presenter?.onApiKeyChanged(apiKeyTextField.text.toString())
                applyPositiveButtonStyle(saveButton)
            }
        })

        // Done on the keyboard only clears focus; it does not submit the form.
        apiKeyTextField?.bindEditorDoneAction {
            apiKeyTextField.clearFocus()
        }

        // Pastes the text of the first clipboard item. An empty clipboard, no clip, or no context
        // leaves the field unchanged. setText then runs the watcher, which reports the new key.
        apiKeyPasteButton?.setOnClickListener {
            val clipboardManager =
                context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            val clipCode = clipboardManager?.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
            if (clipCode.isNotEmpty()) {
                apiKeyTextField?.setText(clipCode)
            }
        }

        apiSecretTextField?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable) {
                presenter?.onApiSecretChanged(apiSecretTextField.text.toString())
                applyPositiveButtonStyle(saveButton)
            }
        })

        apiSecretTextField?.bindEditorDoneAction {
            apiSecretTextField.clearFocus()
        }

        apiSecretPasteButton?.setOnClickListener {
            val clipboardManager =
                context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            val clipCode = clipboardManager?.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
            if (clipCode.isNotEmpty()) {
                apiSecretTextField?.setText(clipCode)
            }
        }

        // The passphrase field is always shown, whatever the account.
        apiPassphraseContainer?.isVisible = true

        apiPassphraseTextField?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable) {
                presenter?.onPassphraseChanged(apiPassphraseTextField.text.toString())
                applyPositiveButtonStyle(saveButton)
            }
        })

        apiPassphraseTextField?.bindEditorDoneAction {
            apiPassphraseTextField.clearFocus()
        }

        apiPassphrasePasteButton?.setOnClickListener {
            val clipboardManager =
                context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            val clipCode = clipboardManager?.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
            if (clipCode.isNotEmpty()) {
                apiPassphraseTextField?.setText(clipCode)
            }
        }

        // When restricted IPs exist, this replaces the tutorial listener set above, so the same
        // button opens the restricted-IP info instead.
        if (item.hasRestrictedIps()) {
            restrictedIPContainer?.isVisible = true
            restrictedIPListValue?.text = item.restrictedIps()
            restrictedIPTutorialButton?.setOnClickListener {
                presenter?.openRestrictedIpInfo()
            }
            restrictedIPsCopyButton?.setOnClickListener {
                presenter?.copyRestrictedIps()
            }
        } else {
            restrictedIPContainer?.isVisible = false
        }

        // The status and permission area stays hidden until showApiPermissions shows it.
        apiStatusContainer?.isVisible = false
        apiStatusDetailContainer?.isVisible = false
        apiKeyGeneralStatus?.isVisible = false
        apiKeyGeneralStatusImage?.isVisible = false

        // The choose-API option appears only when the item allows it, and it calls addApiKeys.
        if (item.canChooseApi()) {
            // Mostrar opción de elegir API
            chooseAPIContainer?.isVisible = true
            chooseAPIButton?.setOnClickListener {
                presenter?.addApiKeys()
            }
        } else {
            chooseAPIContainer?.isVisible = false
        }

        // Shown and then pushed, like every other sheet.
        sheetDialog.show()
        dialogStack.add(sheetDialog)
    }

    /**
     * Fills the credentials sheet with the given keys. Because the watchers are attached, each
     * setText reports the value to the presenter and enables save. The status is then reset to not
     * checked, with the error and permission panels hidden, so an earlier result is not shown for
     * the new keys.
     */
    override fun setApiCredentials(apiCredentials: APICredentials) {
        val apiKeyTextField = credentialsDialog?.findViewById<EditText?>(R.id.apiKeyTextField)
        val apiSecretTextField = credentialsDialog?.findViewById<EditText?>(R.id.apiSecretTextField)
        val apiPassphraseTextField =
            credentialsDialog?.findViewById<EditText?>(R.id.apiPassphraseTextField)
        val apiKeyGeneralStatusLabel =
            credentialsDialog?.findViewById<TextView?>(R.id.apiKeyGeneralStatus)
        val apiKeyGeneralStatusImage =
            credentialsDialog?.findViewById<ImageView?>(R.id.apiKeyGeneralStatusImage)
        val apiErrorContainer = credentialsDialog?.findViewById<View?>(R.id.apiErrorContainer)
        val apiPermissionsContainer =
            credentialsDialog?.findViewById<View?>(R.id.apiPermissionsContainer)
        apiKeyTextField?.setText(apiCredentials.apiKey)
        apiSecretTextField?.setText(apiCredentials.apiSecret)
        apiPassphraseTextField?.setText(apiCredentials.passphrase)
        apiKeyGeneralStatusLabel?.text =
            StringResources.getString(R.string.not_checked_api_keys_message)
        apiKeyGeneralStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.red_cross))
        apiErrorContainer?.isVisible = false
        apiPermissionsContainer?.isVisible = false
    }

    /**
     * Runs the same steps as setApiCredentials: it writes the fields, which triggers their
     * watchers, and resets the status to not checked.
     */
    override fun updateApiCredentials(apiCredentials: APICredentials) {
        val apiKeyTextField = credentialsDialog?.findViewById<EditText?>(R.id.apiKeyTextField)
        val apiSecretTextField = credentialsDialog?.findViewById<EditText?>(R.id.apiSecretTextField)
        val apiPassphraseTextField =
            credentialsDialog?.findViewById<EditText?>(R.id.apiPassphraseTextField)
        val apiKeyGeneralStatusLabel =
            credentialsDialog?.findViewById<TextView?>(R.id.apiKeyGeneralStatus)
        val apiKeyGeneralStatusImage =
            credentialsDialog?.findViewById<ImageView?>(R.id.apiKeyGeneralStatusImage)
        val apiErrorContainer = credentialsDialog?.findViewById<View?>(R.id.apiErrorContainer)
        val apiPermissionsContainer =
            credentialsDialog?.findViewById<View?>(R.id.apiPermissionsContainer)
        apiKeyTextField?.setText(apiCredentials.apiKey)
        apiSecretTextField?.setText(apiCredentials.apiSecret)
        apiPassphraseTextField?.setText(apiCredentials.passphrase)
        apiKeyGeneralStatusLabel?.text =
            StringResources.getString(R.string.not_checked_api_keys_message)
        apiKeyGeneralStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.red_cross))
        apiErrorContainer?.isVisible = false
        apiPermissionsContainer?.isVisible = false
    }

    /**
     * Runs callback only for the Done action. Returning false leaves the event unconsumed, so the
     * editor's default handling still runs.
     */
    fun EditText.bindEditorDoneAction(callback: () -> Unit) {
        setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                callback.invoke()
            }
            false
        }
    }

    /**
     * Lets hosting code start adding a copier without access to the presenter.
     */
    fun addCopier() {
        presenter?.addCopier()
    }

    /**
     * Lets hosting code ask the presenter to refresh.
     */
    fun refreshFromParent() {
        presenter?.refreshFromParent()
    }

    /**
     * Re-enables save and restores the positive style. It is shared by the configure and
     * credentials sheets, and a null button is ignored.
     */
    private fun applyPositiveButtonStyle(saveButton: Button?) {
        saveButton?.isClickable = true
        saveButton?.background =
            ContextCompat.getDrawable(requireContext(), R.drawable.rounded_positive_button)
        saveButton?.setTextColor(
            FormatUtils.resolveThemeColor(requireContext(), R.attr.textPrimaryColor)
        )
    }

    /**
     * A confirmation before resetting a copier. Confirm passes the item's update request, which
     * may be null, to resetCopier.
     */
    override fun showResetCopierDialog(item: CopyTradingUserItem) {
        val sheetDialog = BottomSheetDialog(requireContext(), R.style.ModalBottomSheetDialog)
        sheetDialog.setContentView(R.layout.sc_generic_confirm_view)
        sheetDialog.setOnDismissListener {
            if (dialogStack.isNotEmpty()) {
                dialogStack.removeAt(dialogStack.lastIndex)
            }
        }

        val titleLabel = sheetDialog.findViewById<TextView?>(R.id.titleLabel)
        val descriptionLabel = sheetDialog.findViewById<TextView?>(R.id.descriptionLabel)
        val closeButton = sheetDialog.findViewById<View?>(R.id.closeButton)
        val cancelButton = sheetDialog.findViewById<View?>(R.id.cancelButton)
        val confirmButton = sheetDialog.findViewById<View?>(R.id.confirmButton)

        closeButton?.setOnClickListener {
            presenter?.onCloseRequested()
        }
        cancelButton?.setOnClickListener {
            presenter?.onCloseRequested()
        }
        confirmButton?.setOnClickListener {
            presenter?.resetCopier(item.updateRequest())
        }

        titleLabel?.text = StringResources.getString(R.string.reset_copier)
        descriptionLabel?.text =
            StringResources.getString(R.string.reset_copier_confirmation_text)

        sheetDialog.show()
        dialogStack.add(sheetDialog)
    }

    /**
     * A confirmation before deleting API keys. Confirm passes the item's update request to
     * deleteApiKeys.
     */
    override fun showDeleteApiKeysDialog(item: CopyTradingUserItem) {
        val sheetDialog = BottomSheetDialog(requireContext(), R.style.ModalBottomSheetDialog)
        sheetDialog.setContentView(R.layout.sc_generic_confirm_view)
        sheetDialog.setOnDismissListener {
            if (dialogStack.isNotEmpty()) {
                dialogStack.removeAt(dialogStack.lastIndex)
            }
        }

        val titleLabel = sheetDialog.findViewById<TextView?>(R.id.titleLabel)
        val descriptionLabel = sheetDialog.findViewById<TextView?>(R.id.descriptionLabel)
        val closeButton = sheetDialog.findViewById<View?>(R.id.closeButton)
        val cancelButton = sheetDialog.findViewById<View?>(R.id.cancelButton)
        val confirmButton = sheetDialog.findViewById<View?>(R.id.confirmButton)

        closeButton?.setOnClickListener {
            presenter?.onCloseRequested()
        }
        cancelButton?.setOnClickListener {
            presenter?.onCloseRequested()
        }
        confirmButton?.setOnClickListener {
            presenter?.deleteApiKeys(item.updateRequest())
        }

        titleLabel?.text = StringResources.getString(R.string.delete_api_keys)
        descriptionLabel?.text =
            StringResources.getString(R.string.delete_api_confirmation_text)

        sheetDialog.show()
        dialogStack.add(sheetDialog)
    }

    /**
     * A confirmation before deleting the master account. Confirm passes the item's update request
     * to deleteMaster.
     */
    override fun showDeleteMasterDialog(item: CopyTradingUserItem) {
        val sheetDialog = BottomSheetDialog(requireContext(), R.style.ModalBottomSheetDialog)
        sheetDialog.setContentView(R.layout.sc_generic_confirm_view)
        sheetDialog.setOnDismissListener {
            if (dialogStack.isNotEmpty()) {
                dialogStack.removeAt(dialogStack.lastIndex)
            }
        }

        val titleLabel = sheetDialog.findViewById<TextView?>(R.id.titleLabel)
        val descriptionLabel = sheetDialog.findViewById<TextView?>(R.id.descriptionLabel)
        val closeButton = sheetDialog.findViewById<View?>(R.id.closeButton)
        val cancelButton = sheetDialog.findViewById<View?>(R.id.cancelButton)
        val confirmButton = sheetDialog.findViewById<View?>(R.id.confirmButton)

        closeButton?.setOnClickListener {
            presenter?.onCloseRequested()
        }
        cancelButton?.setOnClickListener {
            presenter?.onCloseRequested()
        }
        confirmButton?.setOnClickListener {
            presenter?.deleteMaster(item.updateRequest())
        }

        titleLabel?.text = StringResources.getString(R.string.delete_master)
        descriptionLabel?.text =
            StringResources.getString(R.string.delete_master_confirmation_text)

        sheetDialog.show()
        dialogStack.add(sheetDialog)
    }

    /**
     * When the fragment becomes visible, the host activity is told, and the cast requires that
     * host to be a MainRDActivity. The presenter is told about visibility only when the binding
     * exists, because this callback can come before onCreateView.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (activity != null && !hidden) {
            (activity as MainRDActivity).onChildFragmentShown()
        }
        if (this::binding.isInitialized) {
            presenter?.onVisibilityChanged(hidden)
        }
    }
}
