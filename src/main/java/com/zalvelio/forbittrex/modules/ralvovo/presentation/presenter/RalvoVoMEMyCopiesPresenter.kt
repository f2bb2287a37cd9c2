/*
 * Lists the signed-in user's copy-trading copiers and drives the sheets around them: configuring a
 * copier, searching a master, API keys, wallet, positions and orders. Each action calls the
 * interactor with a success and a failure callback, and results are written into one shared
 * CopierViewData that is handed to the view on every render. Editing works on a Gson-made copy
 * stored as the view data's update request. Saving validates that request with checkSettings, then
 * adds or updates the copier and reloads the list through refresh. A few fields remember which
 * copier, master or positions account a sheet was opened for, so later taps on that sheet act on
 * the same one.
 */
package com.zalvelio.forbittrex.modules.ralvovo.presentation.presenter

import androidx.lifecycle.LifecycleOwner
import app.util.CtProducts
import base.BasePresenter
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMECopierBalanceType
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMECopierInfoItem
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMECopierLeverageType
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMEPositionItem
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMEUpdateCopierInfoRequest
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMEUserItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAPIPermissionsItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import com.google.gson.Gson
import interactor.CopyTradingMEInteractor
import model.CopierViewData

/**
 * "My copies" of copy trading ME (RalvoVoMyCopiesFragment): the user's copiers of masters, adding one
 * (search a master, configure it, virtual mode included), its options (pause, reset, delete, orders,
 * positions, wallet, the master), its API key, and ignoring a position. Signed out or without the ME
 * product the list is empty and adding goes to the store.
 */
class RalvoVoMEMyCopiesPresenter(
    private val interactor: CopyTradingMEInteractor
) : BasePresenter<RalvoVoMEMyCopiesPresenter.CopierInfoView>() {

    /**
     * Implemented by the screen. Loading comes in two styles that are closed differently:
     * showLoading pairs with dismissDialogs, and showLoadingState pairs with hideLoadingSheet.
     */
    interface CopierInfoView : BasePresenter.BaseView {
        fun releaseDialogs()
        fun renderCopierGroup(item: CopierViewData)
        fun showLoading(loadingText: String?)
        fun dismissDialogs()
        fun showLoadingState()
        fun hideLoadingSheet()
        fun showError(title: String, description: String)
        fun hideBottomSheetError()
        fun dismissBottomSheets(clear: Boolean)
        fun showConfigureSheet(item: CopierViewData)
        fun showItemOrders(item: CopierViewData)
        fun showCopierOptions(infoItem: CTMECopierInfoItem)
        fun showSearchUser(viewData: CopierViewData)
        fun updateUserDialog(copierViewData: CopierViewData)
        fun showUserInfoDialog(ctmeUserItem: CTMEUserItem, tradingMode: String)
        fun showCredentialsDialog(item: CopierViewData)
        fun showApiCredentials(apiCredentials: APICredentials)
        fun showCredentialsStatus(item: CopierViewData)
        fun showLastOrders(viewData: CopierViewData, tradingMode: String, userItem: CTMEUserItem)
        fun showPositionsDialog(viewData: CopierViewData, tradingMode: String, userItem: CTMEUserItem)
        fun refreshPositions(userItem: CTMEUserItem, tradingMode: String)
        fun showIgnorePositionDialog(item: CopierViewData, position: CTMEPositionItem)
        fun showResetCopierConfirm(item: CopierViewData)
        fun showDeleteCopierConfirm(item: CopierViewData)
        fun showDeleteApiKeysConfirm(item: CopierViewData)
        fun showSelector(title: String, options: ArrayList<*>, selectedIndex: Int, callback: ((Any?) -> Unit)?)
        fun requestProductAction(productId: String, showReason: String)
    }

    /**
     * The single mutable state behind every sheet. The copier list, the copier being edited, the
     * search result, the credentials and the market type all live here, and the same instance is
     * passed to each view call.
     */
    private val viewData = CopierViewData()
    /**
     * Used only by startEditing to copy a copier through a JSON round trip.
     */
    private val gson = Gson()

    /** The account whose positions sheet is open (the copier's, or a master's), its mode and copier. */
    private var positionsAccount: CTMEUserItem? = null
    /**
     * The trading mode the positions sheet was opened with; ignorePosition reuses it when it
     * refreshes that sheet.
     */
    private var positionsMode = ""
    /**
     * Empty when the sheet shows a master's account. onPositionLongPressed relies on that to offer
     * ignoring only on the copier's own positions.
     */
    private var positionsCopierId = ""

    /** The copier whose options sheet is open. */
    private var optionsCopier: CTMECopierInfoItem? = null

    /** The master whose info sheet is open, and its mode. */
    private var shownMaster: CTMEUserItem? = null
    /**
     * Set together with shownMaster, so the info sheet's orders and positions buttons use the mode
     * the master was opened in.
     */
    private var shownMasterMode = ""

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        // Old dialogs are released before the first load draws over them.
        view?.releaseDialogs()
        refresh()
    }

    fun onVisibilityChanged(hidden: Boolean) {
        onHiddenChanged(hidden)
        // Reloads only when the screen becomes visible again; hiding it triggers no request.
        if (!hidden) refresh()
    }

    /**
     * Both checks are needed. A signed-in user without the product, or a signed-out one, is
     * treated the same by refresh, addCopier and isVirtualModeAllowed.
     */
    private fun hasAccess(): Boolean = interactor.isSignedIn() && interactor.hasCopyTradingAccess()

    /** Asks the server what the user may use, then lists his copiers (none without the product). */
    fun refresh() {
        // Uses the dialog-style loading, which every branch below closes with dismissDialogs.
        view?.showLoading(null)
        interactor.refreshAccess {
            // Without access, no copier request is made and an empty list is rendered instead.
            if (!hasAccess()) {
                view?.dismissDialogs()
                viewData.setCopiers(emptyList())
                view?.renderCopierGroup(viewData)
                return@refreshAccess
            }
            interactor.loadCopiers({ copiers ->
                view?.dismissDialogs()
                viewData.setCopiers(copiers)
                view?.renderCopierGroup(viewData)
            }, { message ->
                view?.dismissDialogs()
                // On failure the list is emptied rather than left showing stale copiers, and the
                // message is then shown as an error.
                viewData.setCopiers(emptyList())
                view?.renderCopierGroup(viewData)
                view?.showError(string(R.string.generic_error), message)
            })
        }
    }

    /* ---- the list ---- */

    /** A new copier: needs the ME product; else the store is opened. */
    fun addCopier() {
        if (!hasAccess()) {
            // The first entry of the ME product list is requested, and "add_copier" is passed as
            // the reason.
            view?.requestProductAction(CtProducts.ctmeProducts[0], "add_copier")
            return
        }
        // A blank copier with no master starts the sheet. checkSettings refuses to save it until a
        // master is chosen through the search.
        viewData.setUpdateRequest(CTMEUpdateCopierInfoRequest(CTMECopierInfoItem(), null))
        // New copiers start in futures mode, and searchUsers uses this market type when it looks
        // up masters.
        viewData.setMarketType("FUTURES")
        view?.showConfigureSheet(viewData)
    }

    fun editCopier(item: CTMECopierInfoItem) {
        // Kept so that the options sheet's mode, margin, leverage and balance buttons act on this
        // copier.
        optionsCopier = item
        view?.showCopierOptions(item)
    }

    fun stopCopier(item: CTMECopierInfoItem) = setPaused(item)

    fun onCopierEditClicked(item: CTMECopierInfoItem) = editCopier(item)

    fun onCopierStopClicked(item: CTMECopierInfoItem) = stopCopier(item)

    /** A copier's details: its settings, in the configure sheet. */
    fun onCopierDetailClicked(item: CTMECopierInfoItem) = openSettings(item)

    fun removeCopier(item: CTMECopierInfoItem) {
        // The confirm reads the copied copier from the update request, not the list item.
        startEditing(item)
        view?.showDeleteCopierConfirm(viewData)
    }

    /** A tap on a copier's trading mode: the master it copies, in that mode. */
    fun changeTradingMode(k5Label: String, tradingMode: String) {
        // Matches on both the master value and the mode, because one master can be copied in
        // several modes. If no copier matches, the tap does nothing.
        val copier = viewData.copiers.firstOrNull { it.masterValue == k5Label && it.tradingMode() == tradingMode } ?: return
        showMaster(copier)
    }

    /* ---- the options sheet ---- */

    fun openSettings(info: CTMECopierInfoItem) {
        startEditing(info)
        view?.showConfigureSheet(viewData)
    }

    fun setPaused(info: CTMECopierInfoItem) {
        view?.showLoading(null)
        // Sends the opposite of the current flag: a paused copier is resumed, and a running one is
        // paused. Failures go through showFailure because the loading here is dialog-style.
        interactor.setPaused(info.id, !info.isPaused, {
            view?.dismissBottomSheets(true)
            refresh()
        }, ::showFailure)
    }

    fun askResetCopier(info: CTMECopierInfoItem) {
        startEditing(info)
        view?.showResetCopierConfirm(viewData)
    }

    fun showLastOrders(info: CTMECopierInfoItem) = withCopierAccount(info) { view?.showLastOrders(viewData, info.tradingMode(), it) }

    fun showOpenOrders(info: CTMECopierInfoItem) = showLastOrders(info)

    fun showClosedOrders(info: CTMECopierInfoItem) = showLastOrders(info)

    fun showPositions(info: CTMECopierInfoItem) = withCopierAccount(info) { openPositions(it, info.tradingMode(), info.id) }

    fun showExchangePositions(info: CTMECopierInfoItem) = showPositions(info)

    fun showMaster(info: CTMECopierInfoItem) = withMaster(info) { master ->
        shownMaster = master
        shownMasterMode = info.tradingMode()
        view?.showUserInfoDialog(master, info.tradingMode())
    }

    fun showMasterLastOrders(info: CTMECopierInfoItem) = withMaster(info) { view?.showLastOrders(viewData, info.tradingMode(), it) }

    fun showMasterPositions(info: CTMECopierInfoItem) = withMaster(info) { openPositions(it, info.tradingMode(), "") }

    fun showWallet(info: CTMECopierInfoItem) {
        view?.showLoadingState()
        interactor.fetchWallet(info.id, { lines ->
            view?.hideLoadingSheet()
            // An empty wallet still opens the selector, with a single "nothing to show" line.
            val options: ArrayList<String> = if (lines.isEmpty()) arrayListOf(string(R.string.nothing_to_show)) else lines
            // A selected index of -1 and a null callback make the selector a read-only list.
            view?.showSelector("${string(R.string.wallet)} · ${info.alias}", options, -1, null)
        }, ::showSheetFailure)
    }

    fun trade(info: CTMECopierInfoItem) {
        view?.showError(string(R.string.trade), string(R.string.ctsg_trade_unavailable))
    }

    /** The copier's trading mode: the master it copies, in that mode (as a tap on the mode in the list). */
    fun onModeClicked() {
        // Each of these buttons does nothing if no options sheet was opened through editCopier.
        optionsCopier?.let { showMaster(it) }
    }

    /** The copier's margin: the balances of its account. */
    fun onMarginClicked() {
        optionsCopier?.let { showWallet(it) }
    }

    /** The copier's leverage and balance per trade are changed in its configure sheet. */
    fun onLeverageClicked() {
        optionsCopier?.let { openSettings(it) }
    }

    fun onBalanceClicked() {
        optionsCopier?.let { openSettings(it) }
    }

    /* ---- the master info sheet ---- */

    fun onOrdersClicked() {
        val master = shownMaster ?: return
        view?.showLastOrders(viewData, shownMasterMode, master)
    }

    fun onPositionsClicked() {
        val master = shownMaster ?: return
        openPositions(master, shownMasterMode, "")
    }

    /* ---- the configure sheet ---- */

    /** Virtual (paper) copying needs the ME product. */
    fun isVirtualModeAllowed(): Boolean = hasAccess()

    /** The loss limit per position applies to real money only; a virtual copier's is not edited. */
    fun isAmountEditable(): Boolean = viewData.updateRequest()?.copierInfo()?.isVirtual != true

    fun close() {
        view?.dismissBottomSheets(false)
    }

    fun onCloseClicked() = close()

    fun onCancelClicked() = close()

    /** A sheet's info button: the help on copying masters. */
    fun onInfoClicked() = view?.activity?.let { navigation.NavigationHelper.openDialog(it, 7, "") }

    /** A tap on a sheet's error hides it and loads the copiers again. */
    fun onRetryClicked() {
        view?.hideBottomSheetError()
        refresh()
    }

    fun onBalanceSheetClosed() {
        // Clearing the request turns the reset, delete and delete-keys buttons below into no-ops
        // until editing starts again.
        viewData.setUpdateRequest(null)
    }

    fun onResetCopierClick() {
        if (viewData.updateRequest() != null) view?.showResetCopierConfirm(viewData)
    }

    fun onDeleteCopierClick() {
        if (viewData.updateRequest() != null) view?.showDeleteCopierConfirm(viewData)
    }

    fun onDeleteApiKeysClick() {
        if (viewData.updateRequest() != null) view?.showDeleteApiKeysConfirm(viewData)
    }

    fun onSetApiKeysClick() {
        // Starts from empty credentials and permissions, so keys from an earlier copier are not
        // shown.
        viewData.setCredentials(APICredentials(), "")
        viewData.setApiPermissions(KTAPIPermissionsItem())
        view?.showCredentialsDialog(viewData)
    }

    /** Checks the settings, then adds the copier (a new one) or sends what changed. */
    fun saveCopier() {
        val request = viewData.updateRequest() ?: return
        // The first failed rule is shown, and the sheets stay open so the user can correct it.
        val refusal = checkSettings(request)
        if (refusal != null) {
            view?.showError(string(R.string.ctme_check_settings), refusal)
            return
        }
        view?.hideBottomSheetError()
        view?.showLoadingState()
        val done: (CTMECopierInfoItem) -> Unit = {
            view?.hideLoadingSheet()
            view?.dismissBottomSheets(true)
            refresh()
        }
        // The same done callback closes the sheets and reloads the list whether the copier was
        // added or updated.
        if (request.copierInfo().isExisting) {
            interactor.updateCopier(request, done, ::showSheetFailure)
        } else {
            interactor.addCopier(request, done, ::showSheetFailure)
        }
    }

    private fun checkSettings(request: CTMEUpdateCopierInfoRequest): String? {
        val info = request.copierInfo()
        // Only a new copier needs a master. An existing one keeps the master it has.
        if (!info.isExisting && request.userItem() == null) return string(R.string.no_master_selected)
        if (request.balanceType() == CTMECopierBalanceType.BALANCE_FIXED && info.fixedBalance() <= 0) {
            return string(R.string.ctme_fixed_balance_invalid)
        }
        // The percentage must be in the range 0 (exclusive) to 100 (inclusive). For example, 0 and
        // 150 are refused, while 100 passes.
        if (request.balanceType() == CTMECopierBalanceType.BALANCE_PERC && (info.customBalance() <= 0 || info.customBalance() > 100)) {
            return string(R.string.ctme_percentage_invalid)
        }
        // Leverage is checked only for a futures copier with fixed leverage, and must be from 1 to
        // 125. For example, 0 and 126 are refused, while 125 passes. Spot copiers skip this check.
        if (info.isFutures && request.leverageType() == CTMECopierLeverageType.LEVERAGE_FIXED &&
            (info.fixedLeverage() < 1 || info.fixedLeverage() > 125)) {
            return string(R.string.ctme_leverage_invalid)
        }
        // At least one open position must be allowed. When every rule passes, the method returns
        // null.
        if (info.maxOpenPositions() < 1) return string(R.string.ctme_max_positions_invalid)
        return null
    }

    /* ---- confirms ---- */

    fun resetCopier(id: String) {
        view?.showLoadingState()
        // The reset, delete and delete-keys calls all close the sheets and reload the list on
        // success. On failure they keep the sheets open and show the error.
        interactor.resetCopier(id, {
            view?.dismissBottomSheets(true)
            refresh()
        }, ::showSheetFailure)
    }

    fun deleteCopier(id: String) {
        view?.showLoadingState()
        interactor.deleteCopier(id, {
            view?.dismissBottomSheets(true)
            refresh()
        }, ::showSheetFailure)
    }

    fun deleteApiKeys(id: String) {
        view?.showLoadingState()
        interactor.deleteApiKeys(id, {
            view?.dismissBottomSheets(true)
            refresh()
        }, ::showSheetFailure)
    }

    /* ---- the master search ---- */

    fun openSearchUser() {
        // Clears the previous result so the search sheet opens empty.
        viewData.setUserStats(null)
        viewData.setSearchVisible(true)
        viewData.setCopyEnabled(true)
        view?.showSearchUser(viewData)
    }

    fun searchUsers(text: String) {
        // Blank input sends no request. Otherwise the text is trimmed and searched in the current
        // market type.
        if (text.isBlank()) return
        view?.showLoadingState()
        interactor.searchUser(text.trim(), viewData.marketType) { stats ->
            view?.hideLoadingSheet()
            viewData.setUserStats(stats)
            view?.updateUserDialog(viewData)
        }
    }

    /** The master found becomes the copied master of the copier being configured, in the chosen mode. */
    fun onAddCopyClicked() {
        val stats = viewData.userStats() ?: return
        val request = viewData.updateRequest() ?: return
        // The found master becomes both the request's user item and the copier's master fields, so
        // it is saved along with the copier.
        request.setUserItem(CTMEUserItem(stats.userId, stats.alias, stats.k5Value, true))
        request.copierInfo().setMaster(stats.userId, stats.alias, stats.k5Value)
        request.copierInfo().setTradingMode(viewData.marketType)
        // The master's alias becomes the copier's name only when the user has not typed one.
        if (request.copierInfo().alias.isEmpty()) request.copierInfo().alias = stats.alias
        view?.dismissBottomSheets(false)
        view?.showItemOrders(viewData)
    }

    /** The search sheet's confirm: the master found is the one copied. */
    fun onConfirmClicked() = onAddCopyClicked()

    fun showSearchedUserOrders() = withSearchedMaster { view?.showLastOrders(viewData, viewData.marketType, it) }

    fun showSearchedUserPositions() = withSearchedMaster { openPositions(it, viewData.marketType, "") }

    /* ---- the credentials sheet ---- */

    fun updateApiKey(value: String) {
        // These three setters write straight into the credentials that saveCredentials sends.
        viewData.account().credentials().apiCredentials().apiKey = value
    }

    fun updateApiSecret(value: String) {
        viewData.account().credentials().apiCredentials().apiSecret = value
    }

    fun updatePassphrase(value: String) {
        viewData.account().credentials().apiCredentials().passphrase = value
    }

    /** Refills the key fields with the key being entered. */
    fun chooseApi() {
        view?.showApiCredentials(viewData.account().credentials().apiCredentials())
    }

    /** Hands the key to the server for the copier being edited (a new copier is saved first). */
    fun saveCredentials() {
        val id = viewData.updateRequest()?.copierInfo()?.id ?: ""
        // Keys are attached to a copier id. A copier that has not been saved yet has none, so the
        // user is asked to save it first.
        if (id.isEmpty()) {
            view?.showError(string(R.string.configure_api_keys), string(R.string.ctme_save_copier_first))
            return
        }
        view?.showLoadingState()
        interactor.setApiKeys(id, viewData.account().credentials().apiCredentials(), { permissions, stored ->
            view?.hideLoadingSheet()
            viewData.setApiPermissions(permissions)
            view?.showCredentialsStatus(viewData)
            // When the server returns the stored copier, it replaces the edited copy and keeps the
            // chosen master.
            if (stored != null) {
                viewData.setUpdateRequest(CTMEUpdateCopierInfoRequest(stored, viewData.updateRequest()?.userItem()))
                view?.showItemOrders(viewData)
            }
        }, ::showSheetFailure)
    }

    fun onDialogClosed() {
        // Resets the shown permissions so the next key check starts blank.
        viewData.setApiPermissions(KTAPIPermissionsItem())
    }

    fun openTutorial() = view?.activity?.let { navigation.NavigationHelper.openDialog(it, 7, "api_keys") }

    fun openRestrictedIpTutorial() = view?.activity?.let { navigation.NavigationHelper.openDialog(it, 7, "restricted_ips") }

    fun copyRestrictedIps() {
        val context = view?.context ?: return
        val clipboard = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        // Copies the restricted IPs as plain text, labelled "ips".
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("ips", viewData.account().credentials().restrictedIps()))
    }

    fun scanQrCode() {
        view?.showError(string(R.string.configure_api_keys), string(R.string.ctme_scan_unavailable))
    }

    /* ---- positions and orders ---- */

    fun onPositionSelected(position: CTMEPositionItem) {
        view?.showSelector(position.symbol(), arrayListOf(positionDetail(position)), -1, null)
    }

    /** A long press on one of the copier's own positions asks whether to stop following it. */
    fun onPositionLongPressed(position: CTMEPositionItem) {
        // An empty id means the sheet shows a master's positions, which cannot be ignored.
        if (positionsCopierId.isEmpty()) return
        view?.showIgnorePositionDialog(viewData, position)
    }

    fun ignorePosition(position: CTMEPositionItem) {
        view?.showLoadingState()
        // Acts on the copier the positions sheet was opened for. The returned account replaces the
        // shown one, and the sheet is redrawn in the same mode.
        interactor.ignorePosition(positionsCopierId, position, { account ->
            view?.dismissBottomSheets(false)
            positionsAccount = account
            view?.refreshPositions(account, positionsMode)
        }, ::showSheetFailure)
    }

    fun onClosedPositionsTabSelected() {
        viewData.setSelectSecondTab(false)
    }

    fun onOpenPositionsTabSelected() {
        viewData.setSelectSecondTab(true)
    }

    fun selectOrder(order: KTOrderDetailItem) {
        view?.showSelector("${order.infoItem.symbol}", arrayListOf(orderDetail(order)), -1, null)
    }

    companion object {
        /** A position's and an order's detail, as a tap on its row shows it (the masters ranking too). */
        fun positionDetail(position: CTMEPositionItem) = "${position.side()} ${position.size()} @ ${position.entryPrice()} · ${position.leverage()}x"

        fun orderDetail(order: KTOrderDetailItem) = "${order.orderSide.type} ${order.amount} @ ${order.price} · ${order.status.label}"
    }

    /* ---- helpers ---- */

    /** Edits a copy of the copier, so closing the sheet without saving leaves the list as it was. */
    private fun startEditing(info: CTMECopierInfoItem) {
        // Serialising and parsing back builds a new object, so edits never touch the item shown in
        // the list.
        val copy = gson.fromJson(gson.toJson(info), CTMECopierInfoItem::class.java)
        // The master is rebuilt from the copier's own fields, so checkSettings and saveCredentials
        // have a user item.
        val master = CTMEUserItem(info.masterId, info.masterName, info.masterValue, true)
        viewData.setUpdateRequest(CTMEUpdateCopierInfoRequest(copy, master))
        // The market type follows the copier's mode, so a master search from this sheet uses that
        // mode.
        viewData.setMarketType(info.tradingMode())
    }

    private fun openPositions(account: CTMEUserItem, mode: String, copierId: String) {
        positionsAccount = account
        positionsMode = mode
        // An empty copierId marks a master's account, and onPositionLongPressed checks for it.
        positionsCopierId = copierId
        view?.showPositionsDialog(viewData, mode, account)
    }

    private fun withCopierAccount(info: CTMECopierInfoItem, then: (CTMEUserItem) -> Unit) {
        view?.showLoadingState()
        interactor.fetchCopierAccount(info.id, {
            view?.hideLoadingSheet()
            // Both loaders hide the sheet loading before passing the fetched account to the
            // continuation. On failure the continuation never runs.
            then(it)
        }, ::showSheetFailure)
    }

    private fun withMaster(info: CTMECopierInfoItem, then: (CTMEUserItem) -> Unit) {
        view?.showLoadingState()
        interactor.fetchMaster(info.masterId, {
            view?.hideLoadingSheet()
            then(it)
        }, ::showSheetFailure)
    }

    private fun withSearchedMaster(then: (CTMEUserItem) -> Unit) {
        // Does nothing until a search has returned a result.
        val stats = viewData.userStats() ?: return
        view?.showLoadingState()
        interactor.fetchMaster(stats.userId, {
            view?.hideLoadingSheet()
            then(it)
        }, ::showSheetFailure)
    }

    private fun showFailure(message: String) {
        // For actions started with showLoading: closes the dialogs and shows the error.
        view?.dismissDialogs()
        view?.showError(string(R.string.generic_error), message)
    }

    private fun showSheetFailure(message: String) {
        // For actions started with showLoadingState: hides the loading sheet but leaves the other
        // sheets open.
        view?.hideLoadingSheet()
        view?.showError(string(R.string.generic_error), message)
    }

    /**
     * Returns an empty string when the view or its context is gone, so a late callback never
     * throws here.
     */
    private fun string(id: Int): String = view?.context?.getString(id) ?: ""
}
