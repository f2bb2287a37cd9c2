/*
 * Drives the masters ranking screen through one shared RankingViewData. Each handler mutates it,
 * such as market, ranking type, searched stats, chosen user or open tab, and then hands the same
 * object back to a view method to draw. Ranking loads go through loadRanking, which first has the
 * interactor refresh access and only checks sign-in and product access inside that callback, so
 * the check sees the refreshed state. Every showLoading here is matched by a hideLoading inside
 * the interactor callback that follows it.
 */
package com.zalvelio.forbittrex.modules.ralvovo.presentation.presenter

import androidx.lifecycle.LifecycleOwner
import app.ralvovo.ui.RalvoVoListener
import app.ralvovo.viewdata.RankingViewData
import app.util.CtProducts
import base.BasePresenter
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMECopierInfoItem
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMELiteUserStatsItem
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMEPositionItem
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMERankingType
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMEUpdateCopierInfoRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import interactor.CopyTradingMEInteractor

/**
 * The masters ranking of copy trading ME (RalvoVoMERankingFragment): the ranking for spot or futures and a
 * ranking type, a master search, a master's positions and orders, and copying a master. Signed out or without
 * the copy-trading product the ranking is not fetched (the screen shows the sign-in text) and copying goes to
 * the store.
 */
class RalvoVoMERankingPresenter(
    private val interactor: CopyTradingMEInteractor
) : BasePresenter<RalvoVoMERankingPresenter.ViewContract>() {

    /**
     * Every render method receives the same RankingViewData, so the view draws from the
     * presenter's current state, not from separate values.
     */
    interface ViewContract : BasePresenter.BaseView {
        fun setupListeners()
        fun updateTypeButtons(viewData: RankingViewData)
        fun showRanking(item: RankingViewData)
        fun showRankingType(viewData: RankingViewData)
        fun showSearchUser(viewData: RankingViewData)
        fun bindSearchUser(viewData: RankingViewData)
        fun showPositions(viewData: RankingViewData)
        fun showOrders(viewData: RankingViewData)
        /**
         * When callback is null the selector only lists its options; the detail sheets pass -1 as
         * selectedIndex so nothing is marked.
         */
        fun showSelector(title: String, options: ArrayList<Any>, selectedIndex: Int, callback: ((Any) -> Unit)?)
        fun showLoading(text: String?)
        fun hideLoading()
        fun showBottomSheetLoading()
        fun hideBottomSheetLoading()
        fun dismissDialogs(clearBackStack: Boolean)
        fun onProductPurchase(productId: String, showReason: String)
    }

    /**
     * The only screen state; it lives as long as the presenter and is never replaced.
     */
    private val viewData = RankingViewData()
    /**
     * May be null; copyUser only uses it to report a successful copy.
     */
    private var listener: RalvoVoListener? = null

    fun attachListener(listener: RalvoVoListener?) {
        this.listener = listener
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        view?.setupListeners()
        view?.updateTypeButtons(viewData)
        view?.showRankingType(viewData)
        loadRanking()
    }

    /**
     * Checked after refreshAccess in loadRanking, but directly in copyUser, which therefore uses
     * whatever state the last refresh left.
     */
    private fun hasAccess(): Boolean = interactor.isSignedIn() && interactor.hasCopyTradingAccess()

    /** Asks the server what the user may use, then loads the ranking (not without the ME product). */
    private fun loadRanking() {
        view?.showLoading(null)
        interactor.refreshAccess {
            if (!hasAccess()) {
                view?.hideLoading()
                // Clearing the items keeps a user who lost access from still seeing the previous
                // ranking.
                viewData.setRankingItems(null)
                view?.showRanking(viewData)
                return@refreshAccess
            }
            // Market and ranking type are read when the access callback runs, so a change made
            // while access was refreshing is what gets fetched.
            interactor.fetchRanking(viewData.getMarketType(), viewData.getRankingType()) { items ->
                view?.hideLoading()
                viewData.setRankingItems(items)
                view?.showRanking(viewData)
            }
        }
    }

    /**
     * Does not compare with the current market, so a call with the same market still reloads.
     */
    private fun selectMarket(marketType: String) {
        viewData.setMarketType(marketType)
        view?.updateTypeButtons(viewData)
        loadRanking()
    }

    /** The tab strip, which follows the market shown: only a change of market loads the ranking. */
    fun onSpotRankingSelected() {
        // Guarded so the tab strip following the shown market causes no reload, e.g. spot already
        // selected makes this call do nothing.
        if (!viewData.isSpotSelected()) selectMarket("EXCHANGE")
    }

    fun onFuturesRankingSelected() {
        if (viewData.isSpotSelected()) selectMarket("FUTURES")
    }

    /**
     * Unlike the guarded handlers above, a tab click always reloads, even on the current tab.
     */
    fun onSpotTabClick() = selectMarket("EXCHANGE")

    fun onFuturesTabClick() = selectMarket("FUTURES")

    fun refresh() = loadRanking()

    fun onRankingTypeClick() {
        val types = ArrayList<Any>(interactor.rankingTypes())
        // The title becomes empty when no view or context is attached.
        val title = view?.context?.getString(com.zalvelio.forbittrex.R.string.ranking_type) ?: ""
        // indexOf gives -1 when the current type is not among the offered types, so no option is
        // marked.
        view?.showSelector(title, types, types.indexOf(viewData.getRankingType())) { picked ->
            view?.dismissDialogs(false)
            // The options come from rankingTypes, so the picked value is cast back; anything else
            // would throw ClassCastException.
            viewData.setRankingType(picked as CTMERankingType)
            view?.showRankingType(viewData)
            loadRanking()
        }
    }

    fun onSearchClicked() {
        // Clears the last search result so the sheet opens empty.
        viewData.setStatsItem(null)
        view?.showSearchUser(viewData)
    }

    fun searchUsers(text: String) {
        // Blank or whitespace-only text is ignored; other text is trimmed before the search.
        if (text.isBlank()) return
        view?.showBottomSheetLoading()
        interactor.searchUser(text.trim(), viewData.getMarketType()) { stats ->
            view?.hideBottomSheetLoading()
            viewData.setStatsItem(stats)
            view?.bindSearchUser(viewData)
        }
    }

    fun onSearchDismissed() {
        viewData.setStatsItem(null)
    }

    fun viewPositions(item: CTMELiteUserStatsItem) {
        view?.showLoading(null)
        // A null user only removes the loader; no sheet opens.
        interactor.fetchUser(item, viewData.getMarketType()) { user ->
            view?.hideLoading()
            if (user != null) {
                viewData.setUser(user)
                view?.showPositions(viewData)
            }
        }
    }

    fun viewOrders(item: CTMELiteUserStatsItem) {
        view?.showLoading(null)
        interactor.fetchUser(item, viewData.getMarketType()) { user ->
            view?.hideLoading()
            if (user != null) {
                viewData.setUser(user)
                view?.showOrders(viewData)
            }
        }
    }

    /** Copying a master needs the copy-trading product; without it the store is opened. */
    fun copyUser(item: CTMELiteUserStatsItem) {
        // No access refresh here: the result of the last loadRanking decides.
        if (!hasAccess()) {
            view?.dismissDialogs(true)
            // The first listed ME product is opened, with "copy_master" as the reason shown.
            view?.onProductPurchase(CtProducts.ctmeProducts[0], "copy_master")
            return
        }
        // The copier copies the master in the market currently selected in the ranking.
        val copier = CTMECopierInfoItem(item.userId, item.alias, item.k5Value, viewData.getMarketType())
        view?.showLoading(null)
        interactor.addCopier(CTMEUpdateCopierInfoRequest(copier, null), {
            view?.hideLoading()
            view?.dismissDialogs(true)
            listener?.onCopierAdded()
        }, {
            // On failure only the loader goes away; dialogs stay open and the listener is not
            // told.
            view?.hideLoading()
        })
    }

    /** A master's position or order tapped in its sheet shows its detail, as in my copies. */
    fun onPositionClick(position: CTMEPositionItem) {
        // Reuses the detail text built by RalvoVoMEMyCopiesPresenter, as a single read-only line
        // under the position's symbol.
        view?.showSelector(position.symbol(), arrayListOf(RalvoVoMEMyCopiesPresenter.positionDetail(position)), -1, null)
    }

    fun onClosedPositionsTabSelected() {
        // Only the flag changes; nothing is reloaded and the view is not called.
        viewData.setOpenTabSelected(false)
    }

    fun onOpenPositionsTabSelected() {
        viewData.setOpenTabSelected(true)
    }

    fun onOrderClick(order: KTOrderDetailItem) {
        view?.showSelector("${order.infoItem.symbol}", arrayListOf(RalvoVoMEMyCopiesPresenter.orderDetail(order)), -1, null)
    }

    fun onDialogClosed() {
        view?.dismissDialogs(false)
    }

    fun onSelectorClosed() {
        view?.dismissDialogs(false)
    }

    /**
     * Hidden state is passed on first; becoming visible again reloads the ranking, while hiding
     * does not.
     */
    fun onVisibilityChanged(hidden: Boolean) {
        onHiddenChanged(hidden)
        if (!hidden) loadRanking()
    }
}
