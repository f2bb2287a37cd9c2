package interactor

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.util.AppConstants
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTBkCopiersInfoItem
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTBkUpdateUserInfoRequest
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTBkUserInfoItem
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMEPositionItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAPIPermissionsItem
import dagger.hilt.android.qualifiers.ApplicationContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import settings.AccountManager
import settings.AppSettings
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Bk copy trading (a master account and the copier accounts the user holds keys for) against the app's
 * copy-trading server, reached at the server address setting: the accounts, their settings, keys, positions,
 * orders and wallets. Calls run off the main thread; their answers come back on it.
 */
@Singleton
class CopyTradingInteractor @Inject constructor(@ApplicationContext private val context: Context) {

    private val client = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val gson = Gson()

    fun isSignedIn(): Boolean = AccountManager.isLoggedIn()

    fun loadUsers(onResult: (CTBkCopiersInfoItem) -> Unit, onError: (String) -> Unit) {
        if (!isSignedIn()) {
            mainHandler.post { onError(context.getString(R.string.ctsg_sign_in_message)) }
            return
        }
        call("GET", "bk/users", null, { data -> onResult(gson.fromJson(data, CTBkCopiersInfoItem::class.java)) }, onError)
    }

    /** A new, unconfigured copier account. */
    fun addCopier(onResult: (CTBkUserInfoItem) -> Unit, onError: (String) -> Unit) {
        call("POST", "bk/users/add", JsonObject(), { data -> onResult(parseUser(data)) }, onError)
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
        call("POST", "bk/users/${user.id()}/delete", JsonObject(), { onDone() }, onError)
    }

    fun deleteApiKeys(user: CTBkUserInfoItem, onResult: (CTBkUserInfoItem) -> Unit, onError: (String) -> Unit) {
        call("POST", "bk/users/${user.id()}/keys/delete", JsonObject(), { data -> onResult(parseUser(data)) }, onError)
    }

    /**
     * Hands the key to the server, which checks it with the exchange and keeps it when valid. The answer is the
     * key's rights (errorMessage set when refused) and the account as stored.
     */
    fun setApiKeys(user: CTBkUserInfoItem, credentials: APICredentials, onResult: (KTAPIPermissionsItem, CTBkUserInfoItem?) -> Unit, onError: (String) -> Unit) {
        val body = JsonObject()
        body.addProperty("apiKey", credentials.apiKey)
        body.addProperty("apiSecret", credentials.apiSecret)
        body.addProperty("passphrase", credentials.passphrase)
        call("POST", "bk/users/${user.id()}/keys", body, { data ->
            val result = data.asJsonObject
            val permissions = KTAPIPermissionsItem()
            permissions.errorMessage = result.get("errorMessage").asString
            if (!permissions.isInvalid()) {
                permissions.isSpotRead = true
                permissions.isContractRead = true
                permissions.isSpotWrite = result.get("spotTrading").asBoolean
                permissions.isContractWrite = result.get("futuresTrading").asBoolean
                permissions.permissions.add(AppConstants.ApiPermission.SPOT_READING)
                permissions.permissions.add(AppConstants.ApiPermission.FUTURES_READING)
                if (permissions.isSpotWrite) permissions.permissions.add(AppConstants.ApiPermission.SPOT_TRADING)
                if (permissions.isContractWrite) permissions.permissions.add(AppConstants.ApiPermission.FUTURES_TRADING)
            }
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
        call("POST", "bk/users/${user.id()}/positions/${position.id()}/close", JsonObject(), { onDone() }, onError)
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
            onResult(lines)
        }, onError)
    }

    private fun parseUser(data: JsonElement): CTBkUserInfoItem = gson.fromJson(data, CTBkUserInfoItem::class.java)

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
        private var instance: CopyTradingInteractor? = null

        /** The one interactor of the app, for presenters built without Hilt. */
        @JvmStatic
        fun getInstance(context: Context): CopyTradingInteractor =
            instance ?: synchronized(this) {
                instance ?: CopyTradingInteractor(context.applicationContext).also { instance = it }
            }
    }
}
