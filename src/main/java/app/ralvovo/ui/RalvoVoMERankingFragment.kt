/*
 * Drives a ranking screen whose presenter, created per fragment, pushes view data back through the
 * ViewContract methods while the fragment forwards taps, tab changes, refreshes and searches to
 * it. The main view shows either a ranked list or a not-found message, and the spot/futures
 * selection is styled both from local clicks and from presenter updates. User search, positions,
 * orders and option pickers each open as a bottom sheet, and each sheet is pushed on openDialogs
 * when shown and removed by its own dismiss listener. Loading overlays, dismissal and rebinding of
 * the search result all act on the newest sheet or on the positionsDialog and searchDialog fields,
 * so a newer sheet replaces the older one as their target.
 */
package app.ralvovo.ui

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.databinding.FragmentRalvoVoMeRankingBinding
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMELiteUserStatsItem
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMEPositionItem
import com.zalvelio.forbittrex.modules.ralvovo.presentation.presenter.RalvoVoPresenterFactory
import com.zalvelio.forbittrex.modules.ralvovo.presentation.presenter.RalvoVoMERankingPresenter
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import base.BaseFragment
import dagger.hilt.android.AndroidEntryPoint
import app.util.RalvoVoSubcomponent
import app.util.FormatUtils
import app.util.LoadingOverlay
import app.util.StringResources
import selector.SelectorAdapter
import app.ralvovo.viewdata.RankingViewData
import app.ralvovo.adapter.ClosedPositionsAdapter
import app.ralvovo.adapter.OpenPositionsAdapter
import app.ralvovo.adapters.OrderListAdapter
import app.ralvovo.adapters.RankingListAdapter

/**
 * Both constructor arguments are optional; when either is null, the calls that forward to it do
 * nothing.
 */
@AndroidEntryPoint(BaseFragment::class)
class RalvoVoMERankingFragment constructor(
    private val ralvoVoListener: RalvoVoListener? = null,
    private val purchasesListener: RalvoVoSubcomponent.RalvoVoViewComponent? = null
): Hilt_RalvoVoMERankingFragment(), RalvoVoMERankingPresenter.ViewContract {

    /**
     * The presenter is a view model scoped to this fragment, created lazily on first access by a
     * factory that receives the fragment's context, so it survives view recreation while the
     * fragment lives.
     */
    private val presenter: RalvoVoMERankingPresenter? by viewModels<RalvoVoMERankingPresenter>(ownerProducer = { this }) { RalvoVoPresenterFactory(requireContext()) }
    /**
     * Holds whichever positions or orders sheet was shown last; showPositions and showOrders both
     * write this field.
     */
    private var positionsDialog: BottomSheetDialog? = null
    /**
     * Holds the sheet built by the last showSearchUser call; bindSearchUser reads its views from
     * here.
     */
    private var searchDialog: BottomSheetDialog? = null
    private lateinit var binding: FragmentRalvoVoMeRankingBinding
    /**
     * Stack of the bottom sheets currently shown, with the newest last. Each show method pushes
     * its dialog, and each dismiss listener removes its own entry. The bottom-sheet loading calls
     * and a non-clearing dismissDialogs act on whatever sits last.
     */
    private val openDialogs = ArrayList<BottomSheetDialog>()

    /**
     * Binds the presenter to this view and lifecycle on every view creation, so the presenter can
     * call back into the contract methods once the binding exists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentRalvoVoMeRankingBinding.inflate(inflater, container, false)
        presenter?.bind(this, lifecycle)
        presenter?.attachListener(ralvoVoListener)
        return binding.root
    }

    /**
     * Wires the main-screen controls; each one only styles views locally and leaves the data work
     * to the matching presenter call.
     */
    override fun setupListeners() {
        // Tab 0 maps to spot and tab 1 to futures; any other position is ignored.
        binding.rankingTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tab.position == 0) presenter?.onSpotRankingSelected()
                else if (tab.position == 1) presenter?.onFuturesRankingSelected()
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        binding.rankingTypeButton.setOnClickListener {
            presenter?.onRankingTypeClick()
        }
        // The pressed segment is styled at once with the same drawable and colours
        // updateTypeButtons uses, before the presenter is told.
        binding.spotButton.setOnClickListener {
            binding.spotButton.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_selected_left_section_button_2)
            binding.spotButtonLabel.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textPrimaryColor))
            binding.futuresButton.background = null
            binding.futuresButtonLabel.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textSecondaryColor))
            presenter?.onSpotTabClick()
        }
        // Mirror of the spot handler, with the right-hand rounded drawable for the futures
        // segment.
        binding.futuresButton.setOnClickListener {
            binding.spotButton.background = null
            binding.spotButtonLabel.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textSecondaryColor))
            binding.futuresButton.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_selected_right_section_button_2)
            binding.futuresButtonLabel.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textPrimaryColor))
            presenter?.onFuturesTabClick()
        }
        // Opening the search sheet is left to the presenter, which is expected to answer through
        // showSearchUser.
        binding.searchContainer.setOnClickListener {
            presenter?.onSearchClicked()
        }

        // The same colour is passed three times, so the spinner cycles through a single colour.
        binding.swipeRefreshLayout.setColorSchemeColors(
            ContextCompat.getColor(requireContext(), R.color.colorPrimary),
            ContextCompat.getColor(requireContext(), R.color.colorPrimary),
            ContextCompat.getColor(requireContext(), R.color.colorPrimary),
        )
        binding.swipeRefreshLayout.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(requireContext(), R.color.background_a2))
        binding.swipeRefreshLayout.setOnRefreshListener {
            // The pull-to-refresh spinner is switched off immediately, so the gesture only
            // triggers the reload; any progress display then goes through the loading calls.
            binding.swipeRefreshLayout.isRefreshing = false
            presenter?.refresh()
        }
    }

    /**
     * Brings the tab layout and the segmented buttons in line with the selection held by the view
     * data.
     */
    override fun updateTypeButtons(viewData: RankingViewData) {
        // The tab is selected only when it is not already selected, which avoids a reselect
        // callback; a real change fires the tab listener and so notifies the presenter again.
        binding.rankingTabLayout.getTabAt(if (viewData.isSpotSelected()) 0 else 1)?.let { if (!it.isSelected) it.select() }
        if (viewData.isSpotSelected()) {
            binding.spotButton.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_selected_left_section_button_2)
            binding.spotButtonLabel.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textPrimaryColor))
            binding.futuresButton.background = null
            binding.futuresButtonLabel.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textSecondaryColor))
        }
        else {
            binding.spotButton.background = null
            binding.spotButtonLabel.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textSecondaryColor))
            binding.futuresButton.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_selected_right_section_button_2)
            binding.futuresButtonLabel.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textPrimaryColor))
        }
    }

    /**
     * A new adapter and item listener are built on every call, so rows always route clicks to the
     * current presenter.
     */
    override fun showRanking(item: RankingViewData) {
        val rankingItemListener = object : RankingListAdapter.RankingItemListener {
            override fun onPositionsClick(rankingItem: CTMELiteUserStatsItem) {
                presenter?.viewPositions(rankingItem)
            }
            override fun onOrdersClick(rankingItem: CTMELiteUserStatsItem) {
                presenter?.viewOrders(rankingItem)
            }
            override fun onCopyClick(rankingItem: CTMELiteUserStatsItem) {
                presenter?.copyUser(rankingItem)
            }
        }
        val adapter = RankingListAdapter(requireContext())
        adapter.setItemListener(rankingItemListener)
        // The recycler is configured only when there are items; otherwise the list is hidden and
        // the not-found container takes its place.
        if (item.hasItems()) {
            binding.rankingContainerView.visibility = View.VISIBLE
            binding.notFoundContainerView.visibility = View.GONE
            binding.rankingRecyclerView.setHasFixedSize(true)
            binding.rankingRecyclerView.adapter = adapter
            binding.rankingRecyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            adapter.setItems(item.getRankingItems())
        } else {
            binding.rankingContainerView.visibility = View.GONE
            binding.notFoundContainerView.visibility = View.VISIBLE
            // An empty result shows the no-items text; any other itemless state shows the login
            // error text.
            if (item.isEmptyResult()) binding.notFoundView.notFoundText.text = StringResources.getString(R.string.no_ranking_items)
            else binding.notFoundView.notFoundText.text = StringResources.getString(R.string.ctme_login_error)
        }
    }

    /**
     * The title text comes from the ranking type held by the view data.
     */
    override fun showRankingType(viewData: RankingViewData) {
        binding.rankingTypeTitle.text = viewData.getRankingType().getTitle()
    }

    /**
     * Builds a fresh search sheet each time; an older search sheet still showing stays in
     * openDialogs but is no longer reachable through searchDialog.
     */
    override fun showSearchUser(viewData: RankingViewData) {
        this.searchDialog = BottomSheetDialog(requireContext(), R.style.ModalBottomSheetDialog)
        searchDialog!!.setContentView(R.layout.ctme_search_user_view)
        // The field is cleared only when it still points at this dialog, so a late dismiss of an
        // older sheet cannot null out a newer one; removal is by identity for the same reason.
        searchDialog!!.setOnDismissListener {
            presenter?.onSearchDismissed()
            if (searchDialog === it) searchDialog = null
            openDialogs.removeAll { d -> d === it }
        }
        val titleLabel = searchDialog!!.findViewById<TextView>(R.id.titleLabel)
        val auxButton = searchDialog!!.findViewById<ImageView>(R.id.auxButton)
        val closeButton = searchDialog!!.findViewById<ImageView>(R.id.closeButton)
        val searchFilter = searchDialog!!.findViewById<EditText>(R.id.searchFilter)
        val searchButton = searchDialog!!.findViewById<ViewGroup>(R.id.searchButton)
        val clearIcon = searchDialog!!.findViewById<ImageView>(R.id.clearIcon)
        val userContainer = searchDialog!!.findViewById<View>(R.id.userContainerView)
        val spotButton = searchDialog!!.findViewById<View>(R.id.spotButton)
        val spotButtonLabel = searchDialog!!.findViewById<TextView>(R.id.spotButtonLabel)
        val futuresButton = searchDialog!!.findViewById<View>(R.id.futuresButton)
        val futuresButtonLabel = searchDialog!!.findViewById<TextView>(R.id.futuresButtonLabel)
        val notFoundContainer = searchDialog!!.findViewById<View>(R.id.notFoundContainerView)
        val notFoundText = searchDialog!!.findViewById<TextView>(R.id.notFoundText)
        // The close button asks the presenter to close, which is expected to come back through
        // dismissDialogs rather than dismissing here.
        closeButton?.setOnClickListener { presenter?.onDialogClosed() }
        // The button sends the current text to the presenter, then drops focus and hides the
        // keyboard.
        searchButton?.setOnClickListener {
            presenter?.searchUsers(searchFilter?.text.toString())
            searchFilter?.clearFocus()
            FormatUtils.hideKeyboard(requireContext(), searchFilter)
        }
        // Only the IME Done action is consumed, and it sends the same search as the button; other
        // actions return false so the default handling still runs.
        searchFilter?.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                searchFilter!!.clearFocus()
                FormatUtils.hideKeyboard(requireContext(), searchFilter)
                presenter?.searchUsers(searchFilter.text.toString())
                return@setOnEditorActionListener true
            }
            false
        }
        // Clearing the field only empties the text and does not start a new search.
        clearIcon?.setOnClickListener { searchFilter?.setText("") }
        titleLabel?.text = StringResources.getString(R.string.search_master_user)
        notFoundText?.text = StringResources.getString(R.string.user_not_found)
        // The sheet's own spot/futures segment starts from the selection in the view data, styled
        // like the main screen.
        if (viewData.isSpotSelected()) {
            spotButton?.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_selected_left_section_button_2)
            spotButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textPrimaryColor))
            futuresButton?.background = null
            futuresButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textSecondaryColor))
        }
        else {
            spotButton?.background = null
            spotButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textSecondaryColor))
            futuresButton?.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_selected_right_section_button_2)
            futuresButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textPrimaryColor))
        }
        // The spot tap ends in onSearchSpotSelected, which sets the market type to EXCHANGE and
        // rebinds the result.
        spotButton?.setOnClickListener(SecondRowClickListener(spotButton, this, spotButtonLabel, futuresButton, futuresButtonLabel, viewData))
        // The futures tap writes FUTURES into the shared view data, so later presenter reads of
        // that object see the new market type, and then re-renders the result.
        futuresButton?.setOnClickListener {
            spotButton?.background = null
            spotButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textSecondaryColor))
            futuresButton?.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_selected_right_section_button_2)
            futuresButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textPrimaryColor))
            viewData.setMarketType("FUTURES")
            bindSearchUser(viewData)
        }
        // Until bindSearchUser finds a stats item, the sheet shows the user-not-found message.
        userContainer?.visibility = View.GONE
        notFoundContainer?.visibility = View.VISIBLE
        // The dialog is pushed only after show(), so the bottom-sheet loading calls target it from
        // then on.
        searchDialog!!.show()
        openDialogs.add(searchDialog!!)
    }

    /**
     * Fills the search sheet held in searchDialog; if no sheet exists, every lookup is null and
     * the safe calls make this a no-op.
     */
    override fun bindSearchUser(viewData: RankingViewData) {
        val userContainer = searchDialog?.findViewById<ViewGroup>(R.id.userContainerView)
        val notFoundContainer = searchDialog?.findViewById<ViewGroup>(R.id.notFoundContainerView)
        val cardContainer = searchDialog?.findViewById<CardView>(R.id.cardContainer)
        val rankingIndex = searchDialog?.findViewById<TextView>(R.id.rankingIndex)
        val alias = searchDialog?.findViewById<TextView>(R.id.alias)
        val k5Value = searchDialog?.findViewById<TextView>(R.id.k5LabelValue)
        val premiumMaster = searchDialog?.findViewById<TextView>(R.id.premiumMasterView)
        val copyUserButton = searchDialog?.findViewById<TextView>(R.id.copyUserButton)
        val copyMasterButton = searchDialog?.findViewById<Button>(R.id.copyMasterUserButton)
        val roeValue = searchDialog?.findViewById<TextView>(R.id.nROEValue)
        val netProfitValue = searchDialog?.findViewById<TextView>(R.id.nProfitValue)
        val openProfitValue = searchDialog?.findViewById<TextView>(R.id.openProfitValue)
        val winRateValue = searchDialog?.findViewById<TextView>(R.id.winRateValue)
        val seeOrdersButton = searchDialog?.findViewById<RelativeLayout>(R.id.seeOrdersButton)
        val seePositionsButton = searchDialog?.findViewById<RelativeLayout>(R.id.seePositionsButton)
        // A null stats item means no user matched, and only the not-found container is shown.
        val statsItem = viewData.getStatsItem()
        if (statsItem != null) {
            userContainer?.visibility = View.VISIBLE
            notFoundContainer?.visibility = View.GONE
            // Both copy buttons and the two view buttons use the same presenter calls as the
            // ranking rows, so a found user acts like a list entry.
            copyUserButton?.setOnClickListener { presenter?.copyUser(statsItem) }
            copyMasterButton?.setOnClickListener { presenter?.copyUser(statsItem) }
            seeOrdersButton?.setOnClickListener { presenter?.viewOrders(statsItem) }
            seePositionsButton?.setOnClickListener { presenter?.viewPositions(statsItem) }
            // Premium users get the yellow badge, premium text and a stroked card foreground;
            // others get the free-copy badge, and the foreground is cleared so a previous premium
            // result leaves no outline.
            if (statsItem.isPremium()) {
                premiumMaster?.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_yellow_midlight_button)
                premiumMaster?.text = StringResources.getString(R.string.premium)
                cardContainer?.foreground =ContextCompat.getDrawable(requireContext(), R.drawable.rounded_stroke_background_9)
            }
            else {
                premiumMaster?.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_positive_midlight_button)
                premiumMaster?.text = StringResources.getString(R.string.free_copy)
                cardContainer?.foreground = null
            }
            // The ranking index is hidden because a single search result has no place in the list.
            rankingIndex?.visibility = View.GONE
            alias?.text = statsItem.getAlias()
            k5Value?.text = statsItem.getK5Value()

            // Each value gets a plus sign and green only when positive, red when negative and the
            // primary colour at zero, with no sign added; any minus comes from the formatter.
            var sign = ""
            if (statsItem.getRoe() > 0) {
                sign = "+"
                roeValue?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.positiveGreen))
            }
            else if (statsItem.getRoe() < 0) {
                roeValue?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.negativeRed))
            }
            else {
                roeValue?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textPrimaryColor))
            }
            // The ratio is scaled to a percent before formatting, so a ROE of 0.125 is formatted
            // from 12.5 and prefixed with a plus.
            roeValue?.text = "" + sign + FormatUtils.formatPercent(statsItem.getRoe() * 100)

            sign = ""
            if (statsItem.getNetProfit() > 0) {
                sign = "+"
                netProfitValue?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.positiveGreen))
            }
            else if (statsItem.getNetProfit() < 0) {
                netProfitValue?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.negativeRed))
            }
            else {
                netProfitValue?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textPrimaryColor))
            }
            // For example, a net profit of -3.2 gets no prefix, is coloured red and reads as
            // formatSmartDecimals(-3.2) followed by " USDT".
            netProfitValue?.text = "" + sign + FormatUtils.formatSmartDecimals(statsItem.getNetProfit()) + " USDT"

            sign = ""
            if (statsItem.getOpenProfit() > 0) {
                sign = "+"
                openProfitValue?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.positiveGreen))
            }
            else if (statsItem.getOpenProfit() < 0) {
                openProfitValue?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.negativeRed))
            }
            else {
                openProfitValue?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textPrimaryColor))
            }
            openProfitValue?.text = "" + sign + FormatUtils.formatSmartDecimals(statsItem.getOpenProfit()) + " USDT"

            // The win rate is scaled the same way and followed by the trade count, so 0.6 over 25
            // trades becomes formatPercent(60.0) plus " (25)".
            winRateValue?.text = "" + FormatUtils.formatPercent(statsItem.getWinRate() * 100) + " (${statsItem.getTradeCount()})"
        }
        else {
            userContainer?.visibility = View.GONE
            notFoundContainer?.visibility = View.VISIBLE
        }
    }

    /**
     * Shows a positions sheet with closed and open tabs; the view data must carry a user with user
     * data, since the subtitle reads them with non-null assertions.
     */
    override fun showPositions(viewData: RankingViewData) {
        // The open and closed adapters take different listener types, but both forward a tapped
        // position to the same presenter call.
        val positionClickListener = object : OpenPositionsAdapter.PositionClickListener {
            override fun onPositionClicked(position: CTMEPositionItem) {
                presenter?.onPositionClick(position)
            }
        }
        val positionActionListener = object : ClosedPositionsAdapter.PositionActionListener {
            override fun onPositionClicked(position: CTMEPositionItem) {
                presenter?.onPositionClick(position)
            }
        }
        // The sheet is stored in positionsDialog, the same field showOrders uses, so whichever of
        // the two opened last is the one held there.
        this.positionsDialog = BottomSheetDialog(requireContext(), R.style.ModalBottomSheetDialog)
        positionsDialog!!.setContentView(R.layout.ctme_positions_list_view)
        // Same identity guard as the search sheet, so only the dialog still held in the field
        // clears it.
        positionsDialog!!.setOnDismissListener {
            if (positionsDialog === it) positionsDialog = null
            openDialogs.removeAll { d -> d === it }
        }
        val titleLabel = positionsDialog!!.findViewById<TextView>(R.id.titleLabel)
        val subTitleLabel = positionsDialog!!.findViewById<TextView>(R.id.subTitleLabel)
        val auxButton = positionsDialog!!.findViewById<ImageView>(R.id.auxButton)
        val closeButton = positionsDialog!!.findViewById<ImageView>(R.id.closeButton)
        val positionsContainer = positionsDialog!!.findViewById<View>(R.id.positionsContainerView)
        val positionsRecyclerView = positionsDialog!!.findViewById<RecyclerView>(R.id.positionsRecyclerView)
        val notFoundContainer = positionsDialog!!.findViewById<View>(R.id.notFoundContainerView)
        val notFoundText = positionsDialog!!.findViewById<TextView>(R.id.notFoundText)
        val positionStatusTabs = positionsDialog!!.findViewById<TabLayout>(R.id.positionStatusTabLayout)
        closeButton?.setOnClickListener { presenter?.onDialogClosed() }
        titleLabel?.text = "${StringResources.getString(R.string.positions)} (${FormatUtils.getMarketTypeLabel(viewData.getMarketType(), false)})"
        subTitleLabel?.visibility = View.VISIBLE
        subTitleLabel?.text = viewData.getUser()!!.getUserData()!!.getAlias()
        notFoundText?.text = StringResources.getString(R.string.no_positions)
        val openAdapter = OpenPositionsAdapter(requireContext())
        openAdapter.setPositionClickListener(positionClickListener)
        val closedAdapter = ClosedPositionsAdapter(requireContext())
        closedAdapter.setPositionActionListener(positionActionListener)
        positionsRecyclerView?.setHasFixedSize(true)
        // The list starts on the closed adapter, matching tab 0.
        positionsRecyclerView?.adapter = closedAdapter
        positionsRecyclerView?.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        closedAdapter.setItems(viewData.getClosedPositions())
        // Initial visibility follows hasPositions, while tab changes below decide visibility from
        // the emptiness of the list shown.
        if (viewData.hasPositions()) {
            positionsContainer?.visibility = View.VISIBLE
            notFoundContainer?.visibility = View.GONE
        } else {
            positionsContainer?.visibility =  View.GONE
            notFoundContainer?.visibility = View.VISIBLE
        }
        // Swapping the recycler's adapter on each tab change lets two adapter types share one
        // recycler; each tab also notifies the presenter.
        positionStatusTabs?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Starts empty so that any tab other than 0 or 1 shows the not-found container.
                var positions = ArrayList<CTMEPositionItem>()
                if (tab.position == 0) {
                    positions = viewData.getClosedPositions()
                    positionsRecyclerView?.adapter = closedAdapter
                    closedAdapter.setItems(positions)
                    presenter?.onClosedPositionsTabSelected()
                }
                else if (tab.position == 1) {
                    positions = viewData.getOpenPositions()
                    positionsRecyclerView?.adapter = openAdapter
                    openAdapter.setItems(positions)
                    presenter?.onOpenPositionsTabSelected()
                }
                if (positions.isNotEmpty()) {
                    positionsContainer?.visibility = View.VISIBLE
                    notFoundContainer?.visibility = View.GONE
                } else {
                    positionsContainer?.visibility =  View.GONE
                    notFoundContainer?.visibility = View.VISIBLE
                }
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // The open tab is selected only after the listener is attached, so the selection runs the
        // listener, which swaps in the open adapter and notifies the presenter.
        if (viewData.shouldSelectOpenTab()) {
            positionStatusTabs?.getTabAt(1)?.select()
        }
        // Pushed after show() so the loading and dismiss calls address this sheet.
        positionsDialog!!.show()
        openDialogs.add(positionsDialog!!)
    }

    /**
     * Shows an orders sheet with status tabs, reusing positionsDialog as its field.
     */
    override fun  showOrders(viewData: RankingViewData) {
        this.positionsDialog = BottomSheetDialog(requireContext(), R.style.ModalBottomSheetDialog)
        positionsDialog!!.setContentView(R.layout.sc_segmented_order_list_view)
        positionsDialog!!.setOnDismissListener {
            if (positionsDialog === it) positionsDialog = null
            openDialogs.removeAll { d -> d === it }
        }
        val titleLabel = positionsDialog!!.findViewById<TextView>(R.id.titleLabel)
        val subTitleLabel = positionsDialog!!.findViewById<TextView>(R.id.subTitleLabel)
        val auxButton = positionsDialog!!.findViewById<ImageView>(R.id.auxButton)
        val closeButton = positionsDialog!!.findViewById<ImageView>(R.id.closeButton)
        val ordersContainer = positionsDialog!!.findViewById<View>(R.id.ordersContainerView)
        val ordersRecyclerView = positionsDialog!!.findViewById<RecyclerView>(R.id.ordersRecyclerView)
        val notFoundContainer = positionsDialog!!.findViewById<View>(R.id.notFoundContainerView)
        val notFoundText = positionsDialog!!.findViewById<TextView>(R.id.notFoundText)
        val orderStatusTabs = positionsDialog!!.findViewById<TabLayout>(R.id.orderStatusTabLayout)
        closeButton?.setOnClickListener { presenter?.onDialogClosed() }
        val marketTypeLabel = FormatUtils.getMarketTypeLabel(viewData.getMarketType(), false)
        titleLabel?.text = "${StringResources.getString(R.string.last_orders)} ($marketTypeLabel)"
        subTitleLabel?.visibility = View.VISIBLE
        // Safe calls here let a missing user or user data leave the subtitle empty instead of
        // throwing.
        subTitleLabel?.text = viewData.getUser()?.getUserData()?.getAlias()
        notFoundText?.text = StringResources.getString(R.string.no_orders_found)
        val orderListener = object : OrderListAdapter.OrderItemListener {
            override fun onOrderClick(order: KTOrderDetailItem) {
                presenter?.onOrderClick(order)
            }
            // Order actions are received but do nothing on this screen.
            override fun onOrderAction(order: KTOrderDetailItem) { }
        }
        val orderAdapter = OrderListAdapter(requireContext())
        orderAdapter.setListener(orderListener)
        orderAdapter.setCompact(false)
        ordersRecyclerView?.setHasFixedSize(true)
        ordersRecyclerView?.adapter = orderAdapter
        ordersRecyclerView?.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        val items = viewData.getOrders()
        orderAdapter.setItems(items)
        if (items.isNotEmpty()) {
            ordersContainer?.visibility = View.VISIBLE
            notFoundContainer?.visibility = View.GONE
        } else {
            ordersContainer?.visibility =  View.GONE
            notFoundContainer?.visibility = View.VISIBLE
        }
        // Hiding the view of tab index 3 keeps that tab out of sight while the tab itself stays in
        // the layout.
        orderStatusTabs?.getTabAt(3)?.view?.visibility = View.GONE
        orderStatusTabs?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Tab 0 lists all orders, 1 open ones, 2 closed ones; any other index falls back
                // to an empty list and the not-found message.
                val orders = if (tab.position == 0) viewData.getOrders()
                else if (tab.position == 1) viewData.getOpenOrders()
                else if (tab.position == 2) viewData.getClosedOrders()
                else ArrayList()
                orderAdapter.setItems(orders)
                if (orders.isNotEmpty()) {
                    ordersContainer?.visibility = View.VISIBLE
                    notFoundContainer?.visibility = View.GONE
                }
                else {
                    ordersContainer?.visibility =  View.GONE
                    notFoundContainer?.visibility = View.VISIBLE
                }
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        positionsDialog!!.show()
        openDialogs.add(positionsDialog!!)
    }

    /**
     * Shows a generic picker; picking an option only runs the callback, and closing is left to the
     * presenter through onSelectorClosed.
     */
    override fun showSelector(title: String, options: ArrayList<Any>, selectedIndex: Int, callback: ((kotlin.Any) -> kotlin.Unit)?) {
        val selectorDialog = BottomSheetDialog(requireContext(), R.style.ModalBottomSheetDialog)
        selectorDialog.setContentView(R.layout.sc_selector_detail_view)
        // This dialog is not kept in a field, so only the list entry tracks it; remove drops that
        // same instance.
        selectorDialog.setOnDismissListener {
            openDialogs.remove(selectorDialog)
        }
        val titleLabel = selectorDialog.findViewById<TextView>(R.id.titleLabel)
        val closeButton = selectorDialog.findViewById<ImageView>(R.id.closeButton)
        val selectorRecyclerView = selectorDialog.findViewById<RecyclerView>(R.id.selectorRecyclerView)
        closeButton?.setOnClickListener { presenter?.onSelectorClosed() }
        titleLabel?.text = title
        val selectedListener = object : SelectorAdapter.SelectorAdapterListener {
            override fun onOptionSelected(data: Any?) {
                // A null selection is ignored, and the callback is skipped when none was given.
                data?.let { callback?.invoke(it) }
            }
        }
        val adapter = SelectorAdapter(requireContext(), options, selectedIndex)
        adapter.setListener(selectedListener)
        selectorRecyclerView?.setHasFixedSize(true)
        selectorRecyclerView?.adapter = adapter
        selectorRecyclerView?.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        selectorDialog.show()
        openDialogs.add(selectorDialog)
    }

    /**
     * When the fragment becomes visible, the host is told; this casts the activity to
     * MainRDActivity, so the fragment must be hosted there.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (activity != null && !hidden) (activity as MainRDActivity).onFragmentShown()
        // The presenter hears visibility changes only once the view binding exists, since before
        // onCreateView there is no view to update.
        if (::binding.isInitialized) presenter?.onVisibilityChanged(hidden)
    }

    /**
     * The text argument is not displayed; only the full-screen overlay is shown.
     */
    override fun showLoading(text: String?) {
        LoadingOverlay.show(binding.loadingView.containerView)
    }

    override fun hideLoading() {
        LoadingOverlay.hide(binding.loadingView.containerView)
    }

    /**
     * Covers the newest sheet with its loading view; that sheet's layout must contain
     * bottomSheetLoadingView inside a RelativeLayout, or the assertion or cast throws.
     */
    override fun showBottomSheetLoading() {
        if (openDialogs.isNotEmpty()) {
            val dialog = openDialogs.last()
            val bottomSheetLoadingView = dialog.findViewById<View>(R.id.bottomSheetLoadingView)
            val containerView = dialog.findViewById<View>(R.id.containerView)
            val params = bottomSheetLoadingView!!.layoutParams as RelativeLayout.LayoutParams
            // The overlay is sized to the sheet's container, so a container 600 px tall gives a
            // 600 px overlay; a missing container gives height 0.
            params.height = containerView?.height ?: 0
            bottomSheetLoadingView.layoutParams = params
            bottomSheetLoadingView.visibility = View.VISIBLE
        }
    }

    /**
     * Hides the loading view of the newest sheet only; a sheet lower in the stack keeps whatever
     * state it had.
     */
    override fun hideBottomSheetLoading() {
        if (openDialogs.isNotEmpty()) {
            val bottomSheetLoadingView = openDialogs.last().findViewById<View>(R.id.bottomSheetLoadingView)
            bottomSheetLoadingView?.visibility = View.GONE
        }
    }

    /**
     * Dismisses either every tracked sheet or just the newest one, with the slide-down animation;
     * exceptions thrown while dismissing are swallowed.
     */
    override fun dismissDialogs(clearBackStack: Boolean) {
        try {
            if (clearBackStack) {
                // Each entry is removed before dismiss, so the loop shrinks the list by one per
                // pass, and the dismiss listeners later find nothing left to remove.
                while (openDialogs.isNotEmpty()) {
                    val dialog = openDialogs.removeAt(openDialogs.lastIndex)
                    dialog.setDismissWithAnimation(true)
                    dialog.dismiss()
                }
            }
            else if (openDialogs.isNotEmpty()) {
                // Here the entry is left in place and removed later by that dialog's own dismiss
                // listener.
                openDialogs.last().setDismissWithAnimation(true)
                openDialogs.last().dismiss()
            }
        }
        catch (e: Exception) {}
    }

    /**
     * Purchase requests go to the purchases listener when one was given; otherwise nothing
     * happens.
     */
    override fun onProductPurchase(productId: String, showReason: String) {
        purchasesListener?.onProductAction(productId, showReason)
    }

    /** The search sheet's spot tab. */
    private fun onSearchSpotSelected(spotButton: View?, spotButtonLabel: TextView?, futuresButton: View?, futuresButtonLabel: TextView?, viewData: RankingViewData) {
        // Applies the spot styling inside the search sheet, then switches the shared view data to
        // EXCHANGE and re-renders the current result.
        spotButton?.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_selected_left_section_button_2)
        spotButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textPrimaryColor))
        futuresButton?.background = null
        futuresButtonLabel?.setTextColor(FormatUtils.resolveThemeColor(requireContext(), R.attr.textSecondaryColor))
        viewData.setMarketType("EXCHANGE")
        bindSearchUser(viewData)
    }

    /**
     * forwardSpotSelected passes every argument except the last view through to the fragment's
     * private handler.
     */
    companion object {
        /** The search sheet's spot tab, as SecondRowClickListener hands it on with the row's views. */
        @JvmStatic
        fun forwardSpotSelected(spotButton: View?, controller: RalvoVoMERankingFragment, spotButtonLabel: TextView?,
                                futuresButton: View?, futuresButtonLabel: TextView?, viewData: RankingViewData, view: View) =
            controller.onSearchSpotSelected(spotButton, spotButtonLabel, futuresButton, futuresButtonLabel, viewData)
    }

}
