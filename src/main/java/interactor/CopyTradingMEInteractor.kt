package interactor

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.util.AppConstants
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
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
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSide
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderStatus
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderType
import dagger.hilt.android.qualifiers.ApplicationContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import settings.AccountManager
import settings.AppSettings
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Copy trading ME (copying masters) against the app's copy-trading server, reached at the server
 * address setting: the user's access (the ME product on record for the signed-in user), the masters
 * ranking and search, a master's account, the user's copiers and everything done to them. Calls run
 * off the main thread; their answers come back on it.
 */
@Singleton
class CopyTradingMEInteractor @Inject constructor(@ApplicationContext private val context: Context) {

    private val client = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val gson = Gson()

    /** The ME product is on record for the signed-in user; false until the server has said so. */
    @Volatile
    private var access = false
    private var accessUserId: String? = null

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
            onDone()
        }, {
            access = false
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
            onResult(data.asJsonObject.getAsJsonArray("copiers").map { gson.fromJson(it, CTMECopierInfoItem::class.java) })
        }, onError)
    }

    /** Adds a copier of the request's master with the request's settings. */
    fun addCopier(request: CTMEUpdateCopierInfoRequest, onResult: (CTMECopierInfoItem) -> Unit, onError: (String) -> Unit) {
        val body = JsonObject()
        body.add("copier", gson.toJsonTree(request.copierInfo()))
        call("POST", "me/copiers", body, { data -> onResult(gson.fromJson(data, CTMECopierInfoItem::class.java)) }, onError)
    }

    /** Sends the settings the request marked as changed. */
    fun updateCopier(request: CTMEUpdateCopierInfoRequest, onResult: (CTMECopierInfoItem) -> Unit, onError: (String) -> Unit) {
        val body = JsonObject()
        body.add("copier", gson.toJsonTree(request.copierInfo()))
        body.add("updateTypes", gson.toJsonTree(request.updateTypes().map { it.name }))
        call("POST", "me/copiers/${request.copierInfo().id}/update", body, { data ->
            onResult(gson.fromJson(data, CTMECopierInfoItem::class.java))
        }, onError)
    }

    fun setPaused(copierId: String, paused: Boolean, onResult: (CTMECopierInfoItem) -> Unit, onError: (String) -> Unit) {
        val body = JsonObject()
        body.addProperty("paused", paused)
        call("POST", "me/copiers/$copierId/pause", body, { data -> onResult(gson.fromJson(data, CTMECopierInfoItem::class.java)) }, onError)
    }

    fun resetCopier(copierId: String, onResult: (CTMECopierInfoItem) -> Unit, onError: (String) -> Unit) {
        call("POST", "me/copiers/$copierId/reset", JsonObject(), { data -> onResult(gson.fromJson(data, CTMECopierInfoItem::class.java)) }, onError)
    }

    fun deleteCopier(copierId: String, onDone: () -> Unit, onError: (String) -> Unit) {
        call("POST", "me/copiers/$copierId/delete", JsonObject(), { onDone() }, onError)
    }

    fun deleteApiKeys(copierId: String, onResult: (CTMECopierInfoItem) -> Unit, onError: (String) -> Unit) {
        call("POST", "me/copiers/$copierId/keys/delete", JsonObject(), { data -> onResult(gson.fromJson(data, CTMECopierInfoItem::class.java)) }, onError)
    }

    /**
     * Hands the key to the server, which checks it with the exchange and keeps it when valid. The
     * answer is the key's rights (errorMessage set when refused) and the copier as stored.
     */
    fun setApiKeys(copierId: String, credentials: APICredentials, onResult: (KTAPIPermissionsItem, CTMECopierInfoItem?) -> Unit, onError: (String) -> Unit) {
        val body = JsonObject()
        body.addProperty("apiKey", credentials.apiKey)
        body.addProperty("apiSecret", credentials.apiSecret)
        body.addProperty("passphrase", credentials.passphrase)
        call("POST", "me/copiers/$copierId/keys", body, { data ->
            val result = data.asJsonObject
            val permissions = KTAPIPermissionsItem()
            permissions.errorMessage = result.get("errorMessage").asString
            if (!permissions.isInvalid()) {
                permissions.isSpotWrite = result.get("spotTrading").asBoolean
                permissions.isContractWrite = result.get("futuresTrading").asBoolean
                permissions.isSpotRead = true
                permissions.isContractRead = true
                permissions.permissions.add(AppConstants.ApiPermission.SPOT_READING)
                permissions.permissions.add(AppConstants.ApiPermission.FUTURES_READING)
                if (permissions.isSpotWrite) permissions.permissions.add(AppConstants.ApiPermission.SPOT_TRADING)
                if (permissions.isContractWrite) permissions.permissions.add(AppConstants.ApiPermission.FUTURES_TRADING)
            }
            val stored = if (result.has("copier")) gson.fromJson(result.get("copier"), CTMECopierInfoItem::class.java) else null
            onResult(permissions, stored)
        }, onError)
    }

    /** The copier's own exchange account as copied so far: positions and orders per mode. */
    fun fetchCopierAccount(copierId: String, onResult: (CTMEUserItem) -> Unit, onError: (String) -> Unit) {
        call("GET", "me/copiers/$copierId/account", null, { data -> onResult(userItem(data.asJsonObject, false)) }, onError)
    }

    /** Stops following a position the copier holds (the server no longer closes it with the master). */
    fun ignorePosition(copierId: String, position: CTMEPositionItem, onResult: (CTMEUserItem) -> Unit, onError: (String) -> Unit) {
        call("POST", "me/copiers/$copierId/positions/${position.id()}/ignore", JsonObject(), { data ->
            onResult(userItem(data.asJsonObject, false))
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

    private fun userId(): String? = AppSettings.getInstance().userId

    /** One request to the server; data is the envelope's "data", a refusal its "msg". */
    private fun call(method: String, path: String, body: JsonObject?, onData: (JsonElement) -> Unit, onError: (String) -> Unit) {
        val address = AppSettings.getInstance().serverAddress
        if (address.isNullOrEmpty()) {
            mainHandler.post { onError(context.getString(R.string.ctsg_server_not_set)) }
            return
        }
        val url = address.trimEnd('/') + "/copytrading/v1/" + path
        val builder = Request.Builder().url(url).header("X-User-Id", userId() ?: "")
        if (method == "POST") {
            builder.post((body ?: JsonObject()).toString().toRequestBody("application/json".toMediaType()))
        }
        executor.execute {
            try {
                client.newCall(builder.build()).execute().use { response ->
                    val envelope = JsonParser.parseString(response.body?.string() ?: "{}").asJsonObject
                    if (response.isSuccessful && envelope.has("data")) {
                        val data = envelope.get("data")
                        mainHandler.post { onData(data) }
                    } else {
                        val message = if (envelope.has("msg")) envelope.get("msg").asString else "HTTP ${response.code}"
                        mainHandler.post { onError(message) }
                    }
                }
            } catch (e: Exception) {
                mainHandler.post { onError(e.message ?: e.toString()) }
            }
        }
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
