package interactor

import android.content.Context
import app.util.AppConstants
import com.google.gson.JsonObject
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMECopierInfoItem
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMELiteUserStatsItem
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMEPositionItem
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMERankingType
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMEUpdateCopierInfoRequest
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMEUserItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAPIPermissionsItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTNavDrawerInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSide
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderStatus
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderType
import com.zalvelio.forbittrex.modules.trading.domain.repository.TradingRepository2
import com.zalvelio.forbittrex.modules.trading.domain.repository.WebSocketRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import settings.AccountManager
import settings.AppSettings
import java.net.URLEncoder
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Copy trading ME (copying masters) against the app's copy-trading server, reached at the server
 * address setting: the user's access (the ME product on record for the signed-in user), the masters
 * ranking and search, a master's account, the user's copiers and everything done to them. Calls run
 * off the main thread; their answers come back on it.
 */
@Singleton
class CopyTradingMEInteractor @Inject constructor(@ApplicationContext context: Context) : CopyTradingServerClient(context) {

    /** The ME product is on record for the signed-in user; false until the server has said so. */
    @Volatile
    private var access = false
    private var accessUserId: String? = null
    private val listeners = CopyTradingListeners()
    private var copierCount = 0
    private val copiersWithPositions = HashSet<String>()

    /** The tab the ME screen shows: CTME_MY_COPIES for my copies, null for the masters ranking. */
    var ralvoVoType: AppConstants.RalvoVoType? = null

    /** The ME drawer entry as the screen shows it. */
    val navItem = KTNavDrawerInfoItem()

    /** What the ME screen says instead of its tabs: a sign-in request while signed out, else nothing. */
    val emptyMessage: String
        get() = if (isSignedIn()) "" else context.getString(R.string.ct_sign_in_message)

    init {
        onUserChanged = { listeners.telUserUpdated(it) }
    }

    /** The copiers as last loaded or changed. */
    fun hasCopiers(): Boolean = copierCount > 0

    /** A copier's account, as last fetched, holds positions. */
    fun hasPositions(): Boolean = copiersWithPositions.isNotEmpty()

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

    fun isSignedIn(): Boolean = AccountManager.isLoggedIn()

    fun hasCopyTradingAccess(): Boolean = access && accessUserId == userId()

    /** Asks the server which products the signed-in user has; then onDone on the main thread. */
    fun refreshAccess(onDone: () -> Unit) {
        if (!isSignedIn()) {
            access = false
            onDone()
            return
        }
        call("GET", "access", null, { data ->
            access = data.asJsonObject.get("ctme").asBoolean
            accessUserId = userId()
            listeners.accountStateChanged(!access)
            onDone()
        }, {
            access = false
            listeners.accountStateChanged(true)
            onDone()
        })
    }

    fun fetchAffiliateLink(onLink: (String?) -> Unit) {
        call("GET", "affiliate", null, { data -> onLink(data.asJsonObject.get("link").asString) }, { onLink(null) })
    }

    fun rankingTypes(): List<CTMERankingType> = CTMERankingType.values().toList()

    /** The masters of a market type in ranking order; null when the server refused. */
    fun fetchRanking(marketType: String, rankingType: CTMERankingType, onResult: (List<CTMELiteUserStatsItem>?) -> Unit) {
        call("GET", "me/ranking?market=$marketType&type=${rankingType.name}", null, { data ->
            onResult(data.asJsonArray.map { gson.fromJson(it, CTMELiteUserStatsItem::class.java) })
        }, { onResult(null) })
    }

    /** A master by alias, with his results in a market type; null when there is none. */
    fun searchUser(alias: String, marketType: String, onResult: (CTMELiteUserStatsItem?) -> Unit) {
        call("GET", "me/users/search?alias=${URLEncoder.encode(alias, "UTF-8")}&market=$marketType", null, { data ->
            onResult(gson.fromJson(data, CTMELiteUserStatsItem::class.java))
        }, { onResult(null) })
    }

    /** A master's account (results, positions, orders); null when it can't be had. */
    fun fetchUser(item: CTMELiteUserStatsItem, marketType: String, onResult: (CTMEUserItem?) -> Unit) {
        fetchMaster(item.userId, { onResult(it) }, { onResult(null) })
    }

    fun fetchMaster(masterId: String, onResult: (CTMEUserItem) -> Unit, onError: (String) -> Unit) {
        call("GET", "me/users/$masterId", null, { data -> onResult(userItem(data.asJsonObject, true)) }, onError)
    }

    fun loadCopiers(onResult: (List<CTMECopierInfoItem>) -> Unit, onError: (String) -> Unit) {
        call("GET", "me/copiers", null, { data ->
            val copiers = data.asJsonObject.getAsJsonArray("copiers").map { gson.fromJson(it, CTMECopierInfoItem::class.java) }
            copierCount = copiers.size
            listeners.accountUpdated()
            onResult(copiers)
        }, onError)
    }

    /** Adds a copier of the request's master with the request's settings. */
    fun addCopier(request: CTMEUpdateCopierInfoRequest, onResult: (CTMECopierInfoItem) -> Unit, onError: (String) -> Unit) {
        val body = JsonObject()
        body.add("copier", gson.toJsonTree(request.copierInfo()))
        call("POST", "me/copiers", body, { data ->
            copierCount++
            listeners.orderAdded()
            onResult(gson.fromJson(data, CTMECopierInfoItem::class.java))
        }, onError)
    }

    /** Sends the settings the request marked as changed. */
    fun updateCopier(request: CTMEUpdateCopierInfoRequest, onResult: (CTMECopierInfoItem) -> Unit, onError: (String) -> Unit) {
        val body = JsonObject()
        body.add("copier", gson.toJsonTree(request.copierInfo()))
        body.add("updateTypes", gson.toJsonTree(request.updateTypes().map { it.name }))
        call("POST", "me/copiers/${request.copierInfo().id}/update", body, { data ->
            listeners.orderChanged()
            onResult(gson.fromJson(data, CTMECopierInfoItem::class.java))
        }, onError)
    }

    fun setPaused(copierId: String, paused: Boolean, onResult: (CTMECopierInfoItem) -> Unit, onError: (String) -> Unit) {
        val body = JsonObject()
        body.addProperty("paused", paused)
        call("POST", "me/copiers/$copierId/pause", body, { data -> listeners.orderChanged(); onResult(gson.fromJson(data, CTMECopierInfoItem::class.java)) }, onError)
    }

    fun resetCopier(copierId: String, onResult: (CTMECopierInfoItem) -> Unit, onError: (String) -> Unit) {
        call("POST", "me/copiers/$copierId/reset", JsonObject(), { data -> listeners.orderChanged(); onResult(gson.fromJson(data, CTMECopierInfoItem::class.java)) }, onError)
    }

    fun deleteCopier(copierId: String, onDone: () -> Unit, onError: (String) -> Unit) {
        call("POST", "me/copiers/$copierId/delete", JsonObject(), {
            copierCount = maxOf(0, copierCount - 1)
            copiersWithPositions.remove(copierId)
            listeners.orderChanged()
            onDone()
        }, onError)
    }

    fun deleteApiKeys(copierId: String, onResult: (CTMECopierInfoItem) -> Unit, onError: (String) -> Unit) {
        call("POST", "me/copiers/$copierId/keys/delete", JsonObject(), { data -> onResult(gson.fromJson(data, CTMECopierInfoItem::class.java)) }, onError)
    }

    /**
     * Hands the key to the server, which checks it with the exchange and keeps it when valid. The
     * answer is the key's rights (errorMessage set when refused) and the copier as stored.
     */
    fun setApiKeys(copierId: String, credentials: APICredentials, onResult: (KTAPIPermissionsItem, CTMECopierInfoItem?) -> Unit, onError: (String) -> Unit) {
        call("POST", "me/copiers/$copierId/keys", credentialsBody(credentials), { data ->
            val result = data.asJsonObject
            val permissions = keyPermissions(result)
            val stored = if (result.has("copier")) gson.fromJson(result.get("copier"), CTMECopierInfoItem::class.java) else null
            onResult(permissions, stored)
        }, onError)
    }

    /** The copier's own exchange account as copied so far: positions and orders per mode. */
    fun fetchCopierAccount(copierId: String, onResult: (CTMEUserItem) -> Unit, onError: (String) -> Unit) {
        call("GET", "me/copiers/$copierId/account", null, { data -> onResult(copierAccount(copierId, data.asJsonObject)) }, onError)
    }

    /** Stops following a position the copier holds (the server no longer closes it with the master). */
    fun ignorePosition(copierId: String, position: CTMEPositionItem, onResult: (CTMEUserItem) -> Unit, onError: (String) -> Unit) {
        call("POST", "me/copiers/$copierId/positions/${position.id()}/ignore", JsonObject(), { data ->
            onResult(copierAccount(copierId, data.asJsonObject))
        }, onError)
    }

    /** One line per coin of the copier's wallet. */
    fun fetchWallet(copierId: String, onResult: (ArrayList<String>) -> Unit, onError: (String) -> Unit) {
        call("GET", "me/copiers/$copierId/wallet", null, { data ->
            val lines = ArrayList<String>()
            for (entry in data.asJsonArray) {
                val o = entry.asJsonObject
                lines.add("${o.get("coin").asString}: ${o.get("available").asDouble}")
            }
            onResult(lines)
        }, onError)
    }

    /** The copier's account; notes whether it holds positions in any mode. */
    private fun copierAccount(copierId: String, o: JsonObject): CTMEUserItem {
        val account = userItem(o, false)
        val modes = o.getAsJsonObject("positions")?.keySet() ?: emptySet<String>()
        if (modes.any { account.hasPositions(it) }) copiersWithPositions.add(copierId) else copiersWithPositions.remove(copierId)
        return account
    }

    private fun userItem(o: JsonObject, hidden: Boolean): CTMEUserItem {
        val user = CTMEUserItem(o.get("userId").asString, o.get("alias").asString, o.get("k5Value").asString, hidden)
        o.getAsJsonObject("stats")?.entrySet()?.forEach { (mode, stats) ->
            user.setStats(mode, gson.fromJson(stats, CTMELiteUserStatsItem::class.java))
        }
        o.getAsJsonObject("positions")?.entrySet()?.forEach { (mode, list) ->
            user.setPositions(mode, list.asJsonArray.map { gson.fromJson(it, CTMEPositionItem::class.java) })
        }
        o.getAsJsonObject("orders")?.entrySet()?.forEach { (mode, list) ->
            user.setOrders(mode, list.asJsonArray.map { order(it.asJsonObject) })
        }
        return user
    }

    private fun order(o: JsonObject): KTOrderDetailItem {
        val info = ExchangeInfoItem()
        info.symbol = o.get("symbol").asString
        val order = KTOrderDetailItem(info, KTOrderType(AppConstants.OrderTypeValue.LIMIT),
            KTOrderSide(AppConstants.OrderSideValue.valueOf(o.get("side").asString)),
            KTOrderStatus(AppConstants.OrderStatusValue.valueOf(o.get("status").asString)))
        order.orderId = o.get("orderId").asString
        order.amount = o.get("amount").asString
        order.price = o.get("price").asString
        order.finishDate = o.get("finishDate").asString
        return order
    }

    companion object {
        @Volatile
        private var instance: CopyTradingMEInteractor? = null

        /** The one interactor of the app, for presenters built without Hilt. */
        @JvmStatic
        fun getInstance(context: Context): CopyTradingMEInteractor =
            instance ?: synchronized(this) {
                instance ?: CopyTradingMEInteractor(context.applicationContext).also { instance = it }
            }
    }
}
