/*
 * Drives the Bk users screen from the view's callbacks: each action calls the interactor, then on
 * success rebinds the view or reloads, and on failure shows a toast or the sheet error. All sheets
 * share one CopyTradingUserItem, which holds the loaded copier data, the update request of the
 * account being configured or confirmed, and the typed API credentials. The configure, key and
 * confirm sheets read the request from it, so it is set before each of them opens. positionsUser
 * remembers whose positions sheet is open. Saving, pausing, resetting, deleting and storing keys
 * end with loadUsers, which rebinds the master card and the copier list.
 */
package com.zalvelio.forbittrex.modules.ralvovo.presentation.presenter

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.util.Patterns
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import base.BasePresenter
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTBkCopiersInfoItem
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTBkUpdateUserInfoRequest
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTBkUserInfoItem
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMEPositionItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAPIPermissionsItem
import dagger.hilt.android.lifecycle.HiltViewModel
import interactor.CopyTradingInteractor
import model.CopyTradingUserItem
import settings.AppSettings
import java.util.ArrayList
import javax.inject.Inject

/**
 * Presenter of the Bk users screen: the master account card, the copier accounts, the options of one account, its
 * positions (view, close, ignore a closed one), its configure sheet with the checks its fields must pass, the key
 * sheet and the confirm sheets. What the server refuses (signed out, no copy-trading product) leaves the screen
 * empty; the container says why.
 */
@HiltViewModel
class RalvoVoBkUsersPresenter @Inject constructor(
    private val interactor: CopyTradingInteractor
) : BasePresenter<RalvoVoBkUsersPresenter.RalvoVoPresenterView>() {

    /**
     * Everything the presenter asks of the screen; view may be null, so each call goes through
     * view?. and is skipped while no view is attached.
     */
    interface RalvoVoPresenterView : BasePresenter.BaseView {
        fun bindListeners()
        fun showLoading(loadingText: String?)
        fun hideLoading()
        fun showSheetLoading()
        fun hideSheetLoading()
        fun showSheetError(title: String, description: String)
        fun hideSheetError()
        fun dismissAllDialogs(clear: Boolean)
        fun bindMasterUser(item: CopyTradingUserItem)
        fun showCopiers(item: CopyTradingUserItem)
        fun showUserOptions(infoItem: CTBkUserInfoItem)
        fun showPositionsDialog(userItem: CTBkUserInfoItem, showOpenPositions: Boolean)
        fun refreshPositions(userItem: CTBkUserInfoItem)
        fun showIgnorePositionDialog(userItem: CTBkUserInfoItem, position: CTMEPositionItem)
        fun showConfigureUserDialog(item: CopyTradingUserItem)
        fun refreshConfigureUser(item: CopyTradingUserItem)
        fun showCheckCredentialsDialog(item: CopyTradingUserItem)
        fun showApiPermissions(item: CopyTradingUserItem)
        fun setApiCredentials(apiCredentials: APICredentials)
        fun updateApiCredentials(apiCredentials: APICredentials)
        fun showSelector(title: String, options: ArrayList<String>, selectedIndex: Int, callback: ((Int) -> Unit)?)
        fun showResetCopierDialog(item: CopyTradingUserItem)
        fun showDeleteApiKeysDialog(item: CopyTradingUserItem)
        fun showDeleteMasterDialog(item: CopyTradingUserItem)
    }

    /**
     * Shared state of all sheets: loaded copier data, the current update request, typed
     * credentials and API permissions; the object itself is never replaced, only refilled.
     */
    private val userItem = CopyTradingUserItem()
    /**
     * Set only after a positions load succeeds and cleared by positionsDismissed; closePosition
     * does nothing while it is null.
     */
    private var positionsUser: CTBkUserInfoItem? = null

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        view?.bindListeners()
        loadUsers()
    }

    fun refreshData() {
        loadUsers()
    }

    fun refreshFromParent() {
        loadUsers()
    }

    /**
     * Reloads whenever the screen is shown again; hiding it loads nothing.
     */
    fun onVisibilityChanged(hidden: Boolean) {
        if (!hidden) {
            loadUsers()
        }
    }

    /** Loads the master and the copiers; a refusal shows none. */
    private fun loadUsers() {
        view?.showLoading(null)
        // Both outcomes rebind the master card and copier list; on failure the copier data becomes
        // an empty CTBkCopiersInfoItem, so accounts from an earlier load disappear.
        interactor.loadUsers({ data ->
            view?.hideLoading()
            userItem.setCopierData(data)
            view?.bindMasterUser(userItem)
            view?.showCopiers(userItem)
        }, { _ ->
            view?.hideLoading()
            userItem.setCopierData(CTBkCopiersInfoItem())
            view?.bindMasterUser(userItem)
            view?.showCopiers(userItem)
        })
    }

    /** The master card: its options once configured, else its configure sheet. */
    fun openUserConfig() {
        val master = userItem.copierData().masterUser
        if (master.isConfigured()) {
            view?.showUserOptions(master)
        } else {
            startConfigure(master)
        }
    }

    /** The master card's key button. */
    fun openConfigureKeys() {
        // The request is set to the master first, because saveCredentials reads the account from
        // it and returns when it is null.
        userItem.setUpdateRequest(CTBkUpdateUserInfoRequest(userItem.copierData().masterUser))
        showCredentials()
    }

    /** A new copier account on the server, then its configure sheet. */
    fun addCopier() {
        view?.showLoading(null)
        interactor.addCopier({ copier ->
            view?.hideLoading()
            // Adds the new copier to the loaded list and shows it without a reload, then opens its
            // configure sheet.
            userItem.copierData().copiers().add(copier)
            view?.showCopiers(userItem)
            startConfigure(copier)
        }, { message ->
            view?.hideLoading()
            toast(message)
        })
    }

    /** A copier's row: its options (configure, reset, pause, delete, positions, orders, wallet). */
    fun resetCopierSettings(item: CTBkUserInfoItem) {
        view?.showUserOptions(item)
    }

    fun openPositions(item: CTBkUserInfoItem) {
        showPositions(item, true)
    }

    fun closedPositions(item: CTBkUserInfoItem) {
        showPositions(item, false)
    }

    /** The exchange positions of a futures account. */
    fun showPositions(item: CTBkUserInfoItem) {
        showPositions(item, true)
    }

    private fun showPositions(item: CTBkUserInfoItem, open: Boolean) {
        view?.showLoading(null)
        interactor.loadPositions(item, {
            view?.hideLoading()
            // Remembered only after the load succeeded, so a failed load leaves positionsUser as
            // it was.
            positionsUser = item
            view?.showPositionsDialog(item, open)
        }, { message ->
            view?.hideLoading()
            toast(message)
        })
    }

    fun positionsDismissed() {
        positionsUser = null
    }

    fun closePositionsDialog() {
        view?.dismissAllDialogs(false)
    }

    fun viewPosition(position: CTMEPositionItem) {
        // Lines in order side, size, entry price, leverage, PnL; doubles print as they stand, e.g.
        // leverage 10.0 shows as x10.0.
        val lines = arrayListOf(
            "${string(R.string.bk_side)}: ${position.side()}",
            "${string(R.string.bk_size)}: ${position.size()}",
            "${string(R.string.bk_entry_price)}: ${position.entryPrice()}",
            "${string(R.string.bk_leverage)}: x${position.leverage()}",
            "${string(R.string.bk_pnl)}: ${position.pnl()} USDT"
        )
        if (!position.isOpen()) {
            // Index 3 is right after the entry price, so a closed position reads side, size, entry
            // price, close price, leverage, PnL.
            lines.add(3, "${string(R.string.bk_close_price)}: ${position.closePrice()}")
        }
        // Passes no selection (-1) and no callback, the same as the other info lists below.
        view?.showSelector("${string(R.string.position)} · ${position.symbol()}", lines, -1, null)
    }

    /** Closes an open position, then shows the account's positions again. */
    fun closePosition(position: CTMEPositionItem) {
        val user = positionsUser ?: return
        view?.showSheetLoading()
        // On success reloadPositions hides the sheet loading and refreshes the list; on failure
        // showSheetError both hides it and shows the message.
        interactor.closePosition(user, position, { reloadPositions(user) }, ::showSheetError)
    }

    fun ignoreClosedPosition(user: CTBkUserInfoItem, position: CTMEPositionItem) {
        view?.showIgnorePositionDialog(user, position)
    }

    /** Leaves a closed position out of the results, after its confirm. */
    fun ignorePosition(user: CTBkUserInfoItem, position: CTMEPositionItem) {
        view?.showSheetLoading()
        interactor.ignorePosition(user, position, {
            view?.hideSheetLoading()
            view?.dismissAllDialogs(false)
            reloadPositions(user)
        }, ::showSheetError)
    }

    /**
     * Leaves the sheet loading shown until the reload ends; its callers have already shown it.
     */
    private fun reloadPositions(user: CTBkUserInfoItem) {
        interactor.loadPositions(user, {
            view?.hideSheetLoading()
            view?.refreshPositions(user)
        }, ::showSheetError)
    }

    /** The options sheet's reset button: the reset confirm. */
    fun editUser(info: CTBkUserInfoItem) {
        userItem.setUpdateRequest(CTBkUpdateUserInfoRequest(info))
        view?.showResetCopierDialog(userItem)
    }

    fun updateUser(info: CTBkUserInfoItem) {
        startConfigure(info)
    }

    fun deleteUserFromOptions(info: CTBkUserInfoItem) {
        userItem.setUpdateRequest(CTBkUpdateUserInfoRequest(info))
        view?.showDeleteMasterDialog(userItem)
    }

    /** Pauses a running account or lets a paused one continue. */
    fun pauseUser(info: CTBkUserInfoItem) {
        view?.showSheetLoading()
        // Sends the opposite of the current paused flag: a paused account is resumed, a running
        // one paused.
        interactor.setPaused(info, !info.isPaused(), {
            view?.hideSheetLoading()
            view?.dismissAllDialogs(true)
            loadUsers()
        }, ::showSheetError)
    }

    fun openOrders(info: CTBkUserInfoItem) {
        // The list name and status go to the interactor unchanged; showWallet passes no status.
        showList(info, "orders", "open", R.string.open_orders)
    }

    fun closedOrders(info: CTBkUserInfoItem) {
        showList(info, "orders", "closed", R.string.closed_orders)
    }

    fun showWallet(info: CTBkUserInfoItem) {
        showList(info, "wallet", null, R.string.wallet)
    }

    /** Bk accounts are traded by copying the master; there is no manual trade screen for them. */
    fun trade(info: CTBkUserInfoItem) {
        view?.showSheetError(string(R.string.trade), string(R.string.ctsg_trade_unavailable))
    }

    fun onCloseRequested() {
        view?.dismissAllDialogs(false)
    }

    private fun startConfigure(user: CTBkUserInfoItem) {
        // Dismisses open dialogs before building a fresh request from the account, so the
        // configure sheet edits this account and not one left over from an earlier sheet.
        view?.dismissAllDialogs(true)
        userItem.setUpdateRequest(CTBkUpdateUserInfoRequest(user))
        view?.showConfigureUserDialog(userItem)
    }

    fun configureUserDismissed() {
        // With no request, saveUserConfig returns at once and saveCredentials finds no account.
        userItem.setUpdateRequest(null)
    }

    fun resetUserConfig() {
        view?.showResetCopierDialog(userItem)
    }

    fun deleteUserFromConfig() {
        view?.showDeleteMasterDialog(userItem)
    }

    fun deleteApiKeysFromConfig() {
        view?.showDeleteApiKeysDialog(userItem)
    }

    fun setApiKeysFromConfig() {
        showCredentials()
    }

    /** Saves the changed settings after the checks of the configure sheet pass. */
    fun saveUserConfig() {
        val request = userItem.updateRequest() ?: return
        // Checks run before anything else; the first failing one is shown in the sheet and nothing
        // is sent.
        val problem = checkUser(request)
        if (problem != null) {
            view?.showSheetError(string(R.string.ctsg_check_settings), problem)
            return
        }
        view?.hideSheetError()
        // Nothing changed: the sheet closes with no server call and no reload.
        if (!request.hasUpdates()) {
            view?.dismissAllDialogs(true)
            return
        }
        view?.showSheetLoading()
        interactor.updateUser(request, {
            view?.hideSheetLoading()
            view?.dismissAllDialogs(true)
            loadUsers()
        }, ::showSheetError)
    }

    /** The first setting the account can't be kept with, as a message; null when all pass. */
    fun checkUser(request: CTBkUpdateUserInfoRequest): String? {
        val user = request.userItem()
        // Checks go in order alias, trading mode, then for non-master accounts email and notes;
        // only the first failure is reported.
        if (user.alias().isBlank()) {
            return string(R.string.bk_error_alias)
        }
        if (!user.isSpotEnabled() && !user.isFuturesEnabled()) {
            return string(R.string.ctsg_error_trading_mode)
        }
        if (!request.isMasterRequest()) {
            val email = user.email().trim()
            // An empty email passes, so it is optional; one with only spaces is trimmed to empty
            // and passes too, and any other text must match the platform's email pattern.
            if (email.isNotEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                return string(R.string.bk_error_email)
            }
            // Notes of 500 characters pass and 501 fail; a master request skips both the email and
            // notes checks.
            if (user.notes().length > MAX_NOTES_LENGTH) {
                return string(R.string.bk_error_notes)
            }
        }
        return null
    }

    /** The key sheet for the account being configured; the app's own keys can be chosen when it has some. */
    private fun showCredentials() {
        // Each opening starts from blank credentials and empty permissions, so keys and results
        // from an earlier sheet don't carry over.
        userItem.setCredentials(APICredentials())
        userItem.setApiPermissions(KTAPIPermissionsItem())
        userItem.setCanChooseApi(AppSettings.getInstance().hasSavedKeys())
        view?.showCheckCredentialsDialog(userItem)
    }

    fun onApiKeyChanged(value: String) {
        // Trimmed on each change, so pasted keys with surrounding spaces or line breaks are stored
        // bare.
        userItem.credentials().apiKey = value.trim()
    }

    fun onApiSecretChanged(value: String) {
        userItem.credentials().apiSecret = value.trim()
    }

    fun onPassphraseChanged(value: String) {
        userItem.credentials().passphrase = value.trim()
    }

    /** Hands the typed keys to the server, and shows what it found; a stored key updates the account. */
    fun saveCredentials() {
        val user = userItem.updateRequest()?.userItem() ?: return
        val credentials = userItem.credentials()
        // Needs valid credentials and a non-empty passphrase; otherwise it shows a locally built
        // permissions item with the missing-keys message and calls no server.
        if (!credentials.isValid || credentials.passphrase.isEmpty()) {
            val missing = KTAPIPermissionsItem()
            missing.errorMessage = string(R.string.bk_error_keys_missing)
            userItem.setApiPermissions(missing)
            view?.showApiPermissions(userItem)
            return
        }
        view?.showSheetLoading()
        interactor.setApiKeys(user, credentials, { permissions, stored ->
            view?.hideSheetLoading()
            userItem.setApiPermissions(permissions)
            view?.showApiPermissions(userItem)
            // With a null stored result only the permissions are shown; otherwise the account's
            // key state is taken from it, the configure sheet redrawn and the accounts reloaded.
            if (stored != null) {
                user.setApiKeyState(stored.apiKey(), stored.isSpotApiValid(), stored.isFuturesApiValid())
                view?.refreshConfigureUser(userItem)
                loadUsers()
            }
        }, ::showSheetError)
    }

    fun cancelCredentials() {
        view?.dismissAllDialogs(false)
    }

    /**
     * Clears the typed keys when the sheet goes away, so they don't stay in the shared item.
     */
    fun onCredentialsDismissed() {
        userItem.setCredentials(APICredentials())
    }

    /** Fills the key sheet with the keys the app trades with. */
    fun addApiKeys() {
        val settings = AppSettings.getInstance()
        // Builds credentials from the app's stored settings and puts them both into the shared
        // item and into the sheet's fields.
        val credentials = APICredentials(settings.apiKey, settings.apiSecret, settings.passphrase, settings.tradingMode, settings.selectedExchangeId)
        userItem.setCredentials(credentials)
        view?.setApiCredentials(credentials)
    }

    fun openTutorial() {
        view?.showSelector(string(R.string.configure_api_keys), arrayListOf(
            string(R.string.bk_api_tutorial_1), string(R.string.bk_api_tutorial_2), string(R.string.bk_api_tutorial_3)), -1, null)
    }

    fun openRestrictedIpTutorial() {
        view?.showSelector(string(R.string.bk_restricted_ips), arrayListOf(string(R.string.bk_restricted_ips_tutorial)), -1, null)
    }

    fun openRestrictedIpInfo() {
        // Copies the restricted IPs into an ArrayList, the type showSelector takes.
        view?.showSelector(string(R.string.bk_restricted_ips), ArrayList(userItem.copierData().restrictedIps()), -1, null)
    }

    fun copyRestrictedIps() {
        val context = view?.context ?: return
        // Returns quietly, without the copied toast, when there is no view or no clipboard
        // service.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager? ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText(string(R.string.bk_restricted_ips), userItem.restrictedIps()))
        toast(string(R.string.bk_copied))
    }

    /** Hands the scan to a QR scanner app; without one the sheet says so. */
    fun scanQrCode() {
        val activity = view?.activity ?: return
        try {
            // startActivity throws ActivityNotFoundException when no installed app handles the
            // scan action.
            activity.startActivity(Intent(QR_SCAN_ACTION))
        } catch (e: ActivityNotFoundException) {
            view?.showSheetError(string(R.string.configure_api_keys), string(R.string.bk_no_qr_scanner))
        }
    }

    fun resetCopier(request: CTBkUpdateUserInfoRequest?) {
        // A null request or account does nothing, not even the loading indicator.
        val user = request?.userItem() ?: return
        view?.showSheetLoading()
        interactor.resetUser(user, {
            view?.hideSheetLoading()
            view?.dismissAllDialogs(true)
            loadUsers()
        }, ::showSheetError)
    }

    /** Deletes the account's keys; the configure sheet under the confirm shows the key unset. */
    fun deleteApiKeys(request: CTBkUpdateUserInfoRequest?) {
        val user = request?.userItem() ?: return
        view?.showSheetLoading()
        // Passes false, unlike reset and delete, and then sets the key state from the server's
        // answer on the request's account before the configure sheet is redrawn.
        interactor.deleteApiKeys(user, { stored ->
            view?.hideSheetLoading()
            view?.dismissAllDialogs(false)
            user.setApiKeyState(stored.apiKey(), stored.isSpotApiValid(), stored.isFuturesApiValid())
            view?.refreshConfigureUser(userItem)
            loadUsers()
        }, ::showSheetError)
    }

    /** Deletes the account of the request: a copier is removed, the master emptied. */
    fun deleteMaster(request: CTBkUpdateUserInfoRequest?) {
        val user = request?.userItem() ?: return
        view?.showSheetLoading()
        interactor.deleteUser(user, {
            view?.hideSheetLoading()
            view?.dismissAllDialogs(true)
            loadUsers()
        }, ::showSheetError)
    }

    private fun showList(info: CTBkUserInfoItem, list: String, status: String?, titleId: Int) {
        view?.showSheetLoading()
        interactor.loadList(info, list, status, { lines ->
            view?.hideSheetLoading()
            // An empty answer becomes a single nothing-to-show line, so the selector never opens
            // empty.
            val options: ArrayList<String> = if (lines.isEmpty()) arrayListOf(string(R.string.nothing_to_show)) else lines
            view?.showSelector("${string(titleId)} · ${info.alias()}", options, -1, null)
        }, ::showSheetError)
    }

    /**
     * Shared failure callback: hides the sheet loading first, so each failing sheet call ends with
     * the error shown and no spinner.
     */
    private fun showSheetError(message: String) {
        view?.hideSheetLoading()
        view?.showSheetError(string(R.string.generic_error), message)
    }

    /**
     * Toasts are dropped while no view is attached.
     */
    private fun toast(message: String) {
        val context = view?.context ?: return
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Returns an empty string when the view or its context is gone, so messages built then are
     * blank.
     */
    private fun string(id: Int): String = view?.context?.getString(id) ?: ""

    companion object {
        /**
         * Upper bound on the length of notes, in characters, checked by checkUser.
         */
        private const val MAX_NOTES_LENGTH = 500
        /**
         * Intent action that scanQrCode starts; whichever installed app handles it does the scan.
         */
        private const val QR_SCAN_ACTION = "com.google.zxing.client.android.SCAN"
    }
}
