/*
 * Handles the signal copiers screen through one shared CopierItem. loadCopiers refreshes access,
 * fills the item's channel info and passes it to showChannelList. Choosing a copier's update,
 * delete or reset option stores a CTSGUpdateCopierInfoRequest in the item. Saving, key handling
 * and the editability check later read that stored request, so an option must be chosen before
 * them. Server actions share one shape: show the bottom-sheet loader, call the interactor, and on
 * success hide it, close sheets and usually reload the list; failures go to showSheetError. Text
 * is resolved through the view's context and is empty when no view is attached.
 */
package com.zalvelio.forbittrex.modules.ralvovo.presentation.presenter

import androidx.lifecycle.LifecycleOwner
import app.util.CtProducts
import base.BasePresenter
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTSGCopierBalanceType
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTSGCopierInfoItem
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTSGCopierLeverageType
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTSGCopierSLType
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTSGCopierTGType
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTSGCopiersInfoItem
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTSGUpdateCopierInfoRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials
import dagger.hilt.android.lifecycle.HiltViewModel
import listener.CopyTradingListener
import m0.RalvoVoSGInteractor
import model.CopierItem
import navigation.NavigationHelper
import java.util.ArrayList
import javax.inject.Inject

/**
 * Presenter of the signal copiers screen ("my channels"): the list of the user's copiers, the
 * options of one, its configure sheet with the checks its fields must pass, the confirm sheets and
 * the API key sheet. The list is loaded only for a signed-in user the server gives the signal
 * product to; otherwise it stays empty.
 */
@HiltViewModel
class RalvoVoSGMyChannelsPresenter @Inject constructor(
    private val interactor: RalvoVoSGInteractor
) : BasePresenter<RalvoVoSGMyChannelsPresenter.RalvoVoView>() {

    /**
     * Most methods receive the same CopierItem, so each sheet draws from the presenter's current
     * copier, request and permissions.
     */
    interface RalvoVoView : BasePresenter.BaseView {
        fun initSwipeRefresh()
        fun dismissDialogs(clear: Boolean)
        fun showChannelList(item: CopierItem)
        fun refreshCopier(item: CopierItem)
        fun showConfigureCopierDialog(item: CopierItem)
        fun updateApiKeyStatus(item: CopierItem)
        fun showResetCopierDialog(item: CopierItem)
        fun showDeleteCopierDialog(item: CopierItem)
        fun showDeleteApiKeysDialog(item: CopierItem)
        fun openProduct(productId: String, showReason: String)
        fun showBottomSheetLoading()
        fun hideBottomSheetLoading()
        fun showErrorMessage(title: String, description: String)
        fun hideErrorView()
        fun showCopierOptionsDialog(infoItem: CTSGCopierInfoItem)
        fun showLoadingOverlay(loadingText: String?)
        fun hideLoadingOverlay()
        /**
         * A null callback makes the selector a read-only list; showList always passes null and -1.
         */
        fun showSelector(title: String, options: ArrayList<*>, selectedIndex: Int, callback: ((Any?) -> Unit)?)
        fun showApiCredentials(apiCredentials: APICredentials)
        fun showApiPermissions(item: CopierItem)
    }

    /**
     * Holds the loaded copiers, the request being edited and the last key permissions; it is
     * mutated in place and never replaced.
     */
    private val copierItem = CopierItem()
    /**
     * May be null; onTradeClick then shows an error instead of trading.
     */
    private var listener: CopyTradingListener? = null

    fun bindListener(listener: CopyTradingListener?) {
        this.listener = listener
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        view?.initSwipeRefresh()
        loadCopiers()
    }

    fun onRefreshRequested() {
        loadCopiers()
    }

    /**
     * Becoming visible reloads the list; hiding does nothing.
     */
    fun onVisibilityChanged(hidden: Boolean) {
        if (!hidden) {
            loadCopiers()
        }
    }

    /** Loads the copiers when the signed-in user has the signal product; an empty list otherwise. */
    private fun loadCopiers() {
        view?.showLoadingOverlay(null)
        interactor.refreshAccess {
            // Checked inside the refresh callback, so access reflects what the server just
            // returned.
            if (!interactor.isSignedIn() || !interactor.hasRalvoVoAccess()) {
                view?.hideLoadingOverlay()
                // An empty info object replaces any earlier list, so a user without access sees no
                // copiers.
                copierItem.setChannelInfo(CTSGCopiersInfoItem())
                view?.showChannelList(copierItem)
                return@refreshAccess
            }
            // On error the previous list stays shown, with the message under a generic title.
            interactor.loadCopiers({ copiers ->
                view?.hideLoadingOverlay()
                copierItem.setChannelInfo(copiers)
                view?.showChannelList(copierItem)
            }, { message ->
                view?.hideLoadingOverlay()
                view?.showErrorMessage(string(R.string.generic_error), message)
            })
        }
    }

    fun selectChannel(item: CTSGCopierInfoItem) {
        view?.showCopierOptionsDialog(item)
    }

    fun openSignals(item: CTSGCopierInfoItem) {
        // The list key ("signals") and status ("open") are handed unchanged to the interactor's
        // loadList.
        showList(item, "signals", "open", R.string.open_signals)
    }

    fun onConfigureDialogDismissed() {
        // Dropping the request means later saves and key actions find nothing and return.
        copierItem.setUpdateRequest(null, false)
    }

    /** A live copier's loss limit per position can be edited; a virtual one's is fixed. */
    fun isMaxLossPositionEditable(): Boolean {
        // With no stored request nothing is editable.
        val copier = copierItem.updateRequest()?.copierInfo() ?: return false
        return !copier.isVirtual()
    }

    fun onCloseClick() {
        view?.dismissDialogs(false)
    }

    fun onCancelClick() {
        view?.dismissDialogs(false)
    }

    fun onResetCopierClick() {
        view?.showResetCopierDialog(copierItem)
    }

    fun onDeleteCopierClick() {
        view?.showDeleteCopierDialog(copierItem)
    }

    fun onDeleteApiKeysClick() {
        view?.showDeleteApiKeysDialog(copierItem)
    }

    fun onSetApiKeysClick() {
        view?.showApiCredentials(APICredentials())
    }

    /** Saves the changed settings after the checks of the configure sheet pass. */
    fun onSaveClick() {
        // Without a stored request from an update, delete or reset option, a save does nothing.
        val request = copierItem.updateRequest() ?: return
        // Only the first failing check is reported; the others are not shown until it is fixed.
        val problem = checkSettings(request)
        if (problem != null) {
            view?.showErrorMessage(string(R.string.ctsg_check_settings), problem)
            return
        }
        view?.hideErrorView()
        // A request without changes closes the sheets without any server call.
        if (!request.hasUpdates()) {
            view?.dismissDialogs(true)
            return
        }
        view?.showBottomSheetLoading()
        interactor.updateCopier(request, {
            view?.hideBottomSheetLoading()
            view?.dismissDialogs(true)
            loadCopiers()
        }, { message ->
            view?.hideBottomSheetLoading()
            view?.showErrorMessage(string(R.string.generic_error), message)
        })
    }

    /** The first setting that can't be traded with, as a message; null when all pass. */
    fun checkSettings(request: CTSGUpdateCopierInfoRequest): String? {
        val copier = request.copierInfo()
        // At least one of spot or futures must be on.
        if (!copier.isSpotEnabled() && !copier.isFuturesEnabled()) {
            return string(R.string.ctsg_error_trading_mode)
        }
        // With a fixed balance the fiat per trade must be positive, and a positive cap on open
        // fiat must not be below it. For example, 50 per trade with a cap of 20 fails, while a cap
        // of 0 is not checked.
        if (request.balanceType() == CTSGCopierBalanceType.BALANCE_FIXED) {
            if (copier.fiatPerTrade() <= 0.0) {
                return string(R.string.ctsg_error_fiat_per_trade)
            }
            if (copier.maxOpenFiat() > 0.0 && copier.maxOpenFiat() < copier.fiatPerTrade()) {
                return string(R.string.ctsg_error_max_open_fiat)
            }
        } else if (copier.balancePercentage() <= 0.0 || copier.balancePercentage() > 100.0) {
            return string(R.string.ctsg_error_balance_percentage)
        }
        // At least one open position must be allowed.
        if (copier.maxOpenPositions() < 1) {
            return string(R.string.ctsg_error_max_open_positions)
        }
        // Only a custom stop loss is checked, and it must lie strictly between 0 and 100, so 0 and
        // 100 both fail.
        if (request.slType() == CTSGCopierSLType.CUSTOM && (copier.customStopLoss() <= 0.0 || copier.customStopLoss() >= 100.0)) {
            return string(R.string.ctsg_error_stop_loss)
        }
        // Targets are numbered from 1. With a count of 3, customTarget(1) to customTarget(3) must
        // all be positive, and the count must be between 1 and MAX_CUSTOM_TARGETS.
        if (request.tgType() == CTSGCopierTGType.CUSTOM) {
            val count = copier.customTargetsCount()
            if (count < 1 || count > CTSGCopierInfoItem.MAX_CUSTOM_TARGETS || (1..count).any { copier.customTarget(it) <= 0.0 }) {
                return string(R.string.ctsg_error_targets)
            }
        }
        // Leverage is only checked for a futures copier with fixed leverage, and must lie in
        // 1..125 inclusive.
        if (copier.isFuturesEnabled() && request.leverageType() == CTSGCopierLeverageType.LEVERAGE_FIXED &&
            (copier.fixedLeverage() < 1.0 || copier.fixedLeverage() > 125.0)) {
            return string(R.string.ctsg_error_leverage)
        }
        // The order of the checks decides which message is shown when several fail.
        return null
    }

    fun resetCopier(request: CTSGUpdateCopierInfoRequest?) {
        // A null request or copier info ends the call before the loader is shown.
        val copier = request?.copierInfo() ?: return
        view?.showBottomSheetLoading()
        // Failure goes through showSheetError, which also removes the loader.
        interactor.resetCopier(copier, {
            view?.hideBottomSheetLoading()
            view?.dismissDialogs(true)
            loadCopiers()
        }, ::showSheetError)
    }

    fun deleteCopier(request: CTSGUpdateCopierInfoRequest?) {
        val copier = request?.copierInfo() ?: return
        view?.showBottomSheetLoading()
        interactor.deleteCopier(copier, {
            view?.hideBottomSheetLoading()
            view?.dismissDialogs(true)
            loadCopiers()
        }, ::showSheetError)
    }

    /** Deletes the copier's keys; the configure sheet under the confirm sheet shows the key unset. */
    fun deleteApiKeys(request: CTSGUpdateCopierInfoRequest?) {
        val copier = request?.copierInfo() ?: return
        view?.showBottomSheetLoading()
        // Only the confirm sheet is closed, and the list is not reloaded. The copier object inside
        // the stored request is updated with the server's key state, so the configure sheet below
        // can show it.
        interactor.deleteApiKeys(copier, { stored ->
            view?.hideBottomSheetLoading()
            view?.dismissDialogs(false)
            copier.setApiKeyState(stored.apiKeyPreview(), stored.isSpotApiValid(), stored.isFuturesApiValid())
            view?.updateApiKeyStatus(copierItem)
        }, ::showSheetError)
    }

    /** Hands the keys typed in the credentials sheet to the server, and shows what it found. */
    fun onSaveApiCredentials(credentials: APICredentials) {
        // Reads the copier from the stored request; without one the typed keys are dropped.
        val copier = copierItem.updateRequest()?.copierInfo() ?: return
        view?.showBottomSheetLoading()
        // The permissions are shown whatever happened. Only when the server returns stored key
        // state is the copier updated and the list reloaded.
        interactor.setApiKeys(copier, credentials, { permissions, stored ->
            view?.hideBottomSheetLoading()
            copierItem.setApiPermissions(permissions)
            view?.showApiPermissions(copierItem)
            if (stored != null) {
                copier.setApiKeyState(stored.apiKeyPreview(), stored.isSpotApiValid(), stored.isFuturesApiValid())
                view?.updateApiKeyStatus(copierItem)
                loadCopiers()
            }
        }, ::showSheetError)
    }

    fun onUpdateCopierClick(info: CTSGCopierInfoItem) {
        view?.dismissDialogs(true)
        // The options sheet is closed first. The request wraps the chosen copier together with its
        // configured flag, and later configure-sheet actions read it.
        copierItem.setUpdateRequest(CTSGUpdateCopierInfoRequest(info), info.isConfigured())
        view?.showConfigureCopierDialog(copierItem)
    }

    fun onDeleteCopierOptionClick(info: CTSGCopierInfoItem) {
        // Unlike the update option, the options sheet is not closed before the confirm sheet.
        copierItem.setUpdateRequest(CTSGUpdateCopierInfoRequest(info), info.isConfigured())
        view?.showDeleteCopierDialog(copierItem)
    }

    fun onResetCopierOptionClick(info: CTSGCopierInfoItem) {
        copierItem.setUpdateRequest(CTSGUpdateCopierInfoRequest(info), info.isConfigured())
        view?.showResetCopierDialog(copierItem)
    }

    /** Pauses a running copier or lets a paused one continue. */
    fun onPauseCopierClick(info: CTSGCopierInfoItem) {
        view?.showBottomSheetLoading()
        // Sends the opposite of the current state: a paused copier is resumed, a running one
        // paused.
        interactor.setPaused(info, !info.isPaused(), {
            view?.hideBottomSheetLoading()
            view?.dismissDialogs(true)
            loadCopiers()
        }, ::showSheetError)
    }

    fun onClosedSignalsClick(info: CTSGCopierInfoItem) {
        showList(info, "signals", "closed", R.string.closed_signals)
    }

    fun onChannelOpenSignalsClick(info: CTSGCopierInfoItem) {
        showList(info, "channel-signals", "open", R.string.open_signals)
    }

    fun onChannelClosedSignalsClick(info: CTSGCopierInfoItem) {
        showList(info, "channel-signals", "closed", R.string.closed_signals)
    }

    fun onOpenOrdersClick(info: CTSGCopierInfoItem) {
        showList(info, "orders", "open", R.string.open_orders)
    }

    fun onClosedOrdersClick(info: CTSGCopierInfoItem) {
        showList(info, "orders", "closed", R.string.closed_orders)
    }

    fun onShowWalletClick(info: CTSGCopierInfoItem) {
        showList(info, "wallet", null, R.string.wallet)
    }

    fun onPositionsClick(info: CTSGCopierInfoItem) {
        showList(info, "positions", null, R.string.positions)
    }

    fun onSeeChannelClick(info: CTSGCopierInfoItem) {
        // With no view attached a null activity is passed to openUrl.
        NavigationHelper.openUrl(view?.activity, info.channel().link())
    }

    fun onTradeClick(info: CTSGCopierInfoItem) {
        // Read once into a local so the null check and the call use the same listener.
        val host = listener
        if (host != null) {
            view?.dismissDialogs(true)
            host.onTradeRequested(info)
        } else {
            view?.showErrorMessage(string(R.string.trade), string(R.string.ctsg_trade_unavailable))
        }
    }

    /** Asks the server whether the user joined the VIP channel; a member's copier starts copying it. */
    fun onCheckMembershipClick(info: CTSGCopierInfoItem) {
        view?.showBottomSheetLoading()
        interactor.checkMembership(info, { member ->
            view?.hideBottomSheetLoading()
            // A member gets a reloaded list; otherwise the sheets stay open and a not-member
            // message is shown.
            if (member) {
                view?.dismissDialogs(true)
                loadCopiers()
            } else {
                view?.showErrorMessage(string(R.string.check_membership), string(R.string.ctsg_not_member))
            }
        }, ::showSheetError)
    }

    /**
     * Each disabled section passes its own reason string to the store.
     */
    fun onDisabledMaxOpenClick() = openProduct("ctsg_virtual_max_open")

    fun onDisabledBalanceClick() = openProduct("ctsg_virtual_balance")

    fun onDisabledStopLossClick() = openProduct("ctsg_virtual_stop_loss")

    fun onDisabledTargetsClick() = openProduct("ctsg_virtual_targets")

    fun onDisabledLeverageClick() = openProduct("ctsg_virtual_leverage")

    /** Sections of a virtual copier need the signal product: the store is offered. */
    private fun openProduct(reason: String) {
        view?.dismissDialogs(true)
        // The first listed signal product is opened.
        view?.openProduct(CtProducts.ctsgProducts[0], reason)
    }

    private fun showList(info: CTSGCopierInfoItem, list: String, status: String?, titleId: Int) {
        view?.showBottomSheetLoading()
        interactor.loadList(info, list, status, { lines ->
            view?.hideBottomSheetLoading()
            // An empty list shows a single "nothing to show" line; the title is built as list
            // title · channel title.
            val options: ArrayList<String> = if (lines.isEmpty()) arrayListOf(string(R.string.nothing_to_show)) else lines
            view?.showSelector("${string(titleId)} · ${info.channel().title()}", options, -1, null)
        }, ::showSheetError)
    }

    /**
     * Also removes the bottom-sheet loader, because every sheet action uses this as its failure
     * callback.
     */
    private fun showSheetError(message: String) {
        view?.hideBottomSheetLoading()
        view?.showErrorMessage(string(R.string.generic_error), message)
    }

    /**
     * Returns an empty string when no view or context is attached, so messages built then are
     * empty.
     */
    private fun string(id: Int): String = view?.context?.getString(id) ?: ""
}
