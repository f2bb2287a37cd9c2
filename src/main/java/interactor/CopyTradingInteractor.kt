package interactor

import android.content.Context
import app.util.AppConstants
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTBkCopiersInfoItem
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTBkUpdateUserInfoRequest
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTBkUserInfoItem
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMEPositionItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAPIPermissionsItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTNavDrawerInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.repository.TradingRepository2
import com.zalvelio.forbittrex.modules.trading.domain.repository.WebSocketRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import settings.AccountManager
import settings.AppSettings
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Bk copy trading (a master account and the copier accounts the user holds keys for) against the app's
 * copy-trading server, reached at the server address setting: the accounts, their settings, keys, positions,
 * orders and wallets. Calls run off the main thread; their answers come back on it.
 */
@Singleton
class CopyTradingInteractor @Inject constructor(@ApplicationContext context: Context) : CopyTradingServerClient(context) {

    private val listeners = CopyTradingListeners()
    private val usersWithOrders = HashSet<String>()

    /** The tab the Bk screen shows: CT_BK_ORDERS for the orders, null for the accounts. */
    var ralvoVoType: AppConstants.RalvoVoType? = null

    /** The Bk drawer entry as the screen shows it. */
    val navItem = KTNavDrawerInfoItem()

    /** The copier accounts as last loaded or changed. */
    var hasCopies = false
        private set

    /** An account's orders, as last loaded, are not empty. */
    val hasOrders: Boolean
        get() = usersWithOrders.isNotEmpty()

    /** What the Bk screen says instead of its tabs: a sign-in request while signed out, else nothing. */
    val emptyMessage: String
        get() = if (isSignedIn()) "" else context.getString(R.string.ct_sign_in_message)

    init {
        onUserChanged = { listeners.telUserUpdated(it) }
    }

    fun registerAccountListener(listener: AppSettings.AccountItemListener) = listeners.add(listener)

    fun registerOrderListener(listener: AppSettings.OrderListener) = listeners.add(listener)

    fun registerTelUserListener(listener: AppSettings.TelUserListener) = listeners.add(listener)

    /** The market shown in the app (the exchange info item) changes. */
    fun registerInfoItemListener(listener: WebSocketRepository.InfoItemListener) =
        TradingRepository2.getInstance(context).webSocketRepository.addInfoListener(listener)

    /** Orders placed through the app change the counts kept per product. */
    fun registerRepositoryListener(listener: TradingRepository2.RepositoryListener) =
        TradingRepository2.getInstance(context).registerRepositoryListener(listener)

    fun unregisterRepositoryListener(listener: TradingRepository2.RepositoryListener) =
        TradingRepository2.getInstance(context).unregisterRepositoryListener(listener)

    fun fetchAffiliateLink(onLink: (String?) -> Unit) {
        call("GET", "affiliate", null, { data -> onLink(data.asJsonObject.get("link").asString) }, { onLink(null) })
    }

    fun isSignedIn(): Boolean = AccountManager.isLoggedIn()

    fun loadUsers(onResult: (CTBkCopiersInfoItem) -> Unit, onError: (String) -> Unit) {
        if (!isSignedIn()) {
            mainHandler.post { onError(context.getString(R.string.ct_sign_in_message)) }
            return
        }
        call("GET", "bk/users", null, { data ->
            val users = gson.fromJson(data, CTBkCopiersInfoItem::class.java)
            hasCopies = users.copierCount() > 0
            listeners.accountUpdated()
            onResult(users)
        }, onError)
    }

    /** A new, unconfigured copier account. */
    fun addCopier(onResult: (CTBkUserInfoItem) -> Unit, onError: (String) -> Unit) {
        call("POST", "bk/users/add", JsonObject(), { data ->
            hasCopies = true
            listeners.accountUpdated()
            onResult(parseUser(data))
        }, onError)
    }

    /** Sends the settings the request marked as changed. */
    fun updateUser(request: CTBkUpdateUserInfoRequest, onResult: (CTBkUserInfoItem) -> Unit, onError: (String) -> Unit) {
        val body = JsonObject()
        body.add("user", gson.toJsonTree(request.userItem()))
        body.add("updateTypes", gson.toJsonTree(request.updateTypes().map { it.name }))
        call("POST", "bk/users/${request.userItem().id()}/update", body, { data -> onResult(parseUser(data)) }, onError)
    }

    fun setPaused(user: CTBkUserInfoItem, paused: Boolean, onResult: (CTBkUserInfoItem) -> Unit, onError: (String) -> Unit) {
        val body = JsonObject()
        body.addProperty("paused", paused)
        call("POST", "bk/users/${user.id()}/pause", body, { data -> onResult(parseUser(data)) }, onError)
    }

    /** The account's settings back to the server's defaults; its key stays. */
    fun resetUser(user: CTBkUserInfoItem, onResult: (CTBkUserInfoItem) -> Unit, onError: (String) -> Unit) {
        call("POST", "bk/users/${user.id()}/reset", JsonObject(), { data -> onResult(parseUser(data)) }, onError)
    }

    /** Removes a copier; the master is emptied (keys and settings gone) rather than removed. */
    fun deleteUser(user: CTBkUserInfoItem, onDone: () -> Unit, onError: (String) -> Unit) {
        call("POST", "bk/users/${user.id()}/delete", JsonObject(), {
            usersWithOrders.remove(user.id())
            listeners.accountUpdated()
            onDone()
        }, onError)
    }

    fun deleteApiKeys(user: CTBkUserInfoItem, onResult: (CTBkUserInfoItem) -> Unit, onError: (String) -> Unit) {
        call("POST", "bk/users/${user.id()}/keys/delete", JsonObject(), { data -> onResult(parseUser(data)) }, onError)
    }

    /**
     * Hands the key to the server, which checks it with the exchange and keeps it when valid. The answer is the
     * key's rights (errorMessage set when refused) and the account as stored.
     */
    fun setApiKeys(user: CTBkUserInfoItem, credentials: APICredentials, onResult: (KTAPIPermissionsItem, CTBkUserInfoItem?) -> Unit, onError: (String) -> Unit) {
        call("POST", "bk/users/${user.id()}/keys", credentialsBody(credentials), { data ->
            val result = data.asJsonObject
            val permissions = keyPermissions(result)
            val stored = if (result.has("user")) parseUser(result.get("user")) else null
            onResult(permissions, stored)
        }, onError)
    }

    /** The account's open and closed positions, into the account's own lists. */
    fun loadPositions(user: CTBkUserInfoItem, onDone: () -> Unit, onError: (String) -> Unit) {
        call("GET", "bk/users/${user.id()}/positions", null, { data ->
            val positions: ArrayList<CTMEPositionItem> = gson.fromJson(data, object : TypeToken<ArrayList<CTMEPositionItem>>() {}.type)
            user.setPositions(ArrayList(positions.filter { it.isOpen() }), ArrayList(positions.filter { !it.isOpen() }))
            onDone()
        }, onError)
    }

    /** Closes an open position at the market. */
    fun closePosition(user: CTBkUserInfoItem, position: CTMEPositionItem, onDone: () -> Unit, onError: (String) -> Unit) {
        call("POST", "bk/users/${user.id()}/positions/${position.id()}/close", JsonObject(), {
            listeners.orderAdded()
            onDone()
        }, onError)
    }

    /** Leaves a closed position out of the account's results. */
    fun ignorePosition(user: CTBkUserInfoItem, position: CTMEPositionItem, onDone: () -> Unit, onError: (String) -> Unit) {
        call("POST", "bk/users/${user.id()}/positions/${position.id()}/ignore", JsonObject(), { onDone() }, onError)
    }

    /** One line per entry: "orders" (status open or closed) or "wallet" (status null). */
    fun loadList(user: CTBkUserInfoItem, list: String, status: String?, onResult: (ArrayList<String>) -> Unit, onError: (String) -> Unit) {
        val query = if (status != null) "?status=$status" else ""
        call("GET", "bk/users/${user.id()}/$list$query", null, { data ->
            val lines = ArrayList<String>()
            for (entry in data.asJsonArray) {
                val o = entry.asJsonObject
                lines.add(when (list) {
                    "wallet" -> "${o.get("coin").asString}: ${o.get("available").asDouble}"
                    else -> "${o.get("symbol").asString} ${o.get("side").asString} ${o.get("size").asDouble} @ ${o.get("price").asDouble}"
                })
            }
            if (list == "orders" && (lines.isNotEmpty() || status == null)) {
                if (lines.isNotEmpty()) usersWithOrders.add(user.id()) else usersWithOrders.remove(user.id())
                listeners.orderChanged()
            }
            onResult(lines)
        }, onError)
    }

    private fun parseUser(data: JsonElement): CTBkUserInfoItem = gson.fromJson(data, CTBkUserInfoItem::class.java)

    companion object {
        @Volatile
        private var instance: CopyTradingInteractor? = null

        /** The one interactor of the app, for presenters built without Hilt. */
        @JvmStatic
        fun getInstance(context: Context): CopyTradingInteractor =
            instance ?: synchronized(this) {
                instance ?: CopyTradingInteractor(context.applicationContext).also { instance = it }
            }
    }
}
