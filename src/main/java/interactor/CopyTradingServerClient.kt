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
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAPIPermissionsItem
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import settings.AppSettings
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * What the copy-trading interactors (SG, ME, Bk) share: requests to the app's copy-trading server, reached at the
 * server address setting (run off the main thread, answered on it), and the reading of the server's key check.
 */
abstract class CopyTradingServerClient(protected val context: Context) {

    private val executor = Executors.newSingleThreadExecutor()
    protected val mainHandler = Handler(Looper.getMainLooper())
    protected val gson = Gson()
    private var lastUserId: String? = null

    /** Told the new user id when a request is made for another user than the previous one. */
    protected var onUserChanged: ((String) -> Unit)? = null

    protected fun userId(): String? = AppSettings.getInstance().userId

    /** One request to the server; data is the envelope's "data", a refusal its "msg". */
    protected fun call(method: String, path: String, body: JsonObject?, onData: (JsonElement) -> Unit, onError: (String) -> Unit) {
        val address = AppSettings.getInstance().serverAddress
        if (address.isNullOrEmpty()) {
            mainHandler.post { onError(context.getString(R.string.ctsg_server_not_set)) }
            return
        }
        val user = userId() ?: ""
        if (user != lastUserId) {
            lastUserId = user
            onUserChanged?.invoke(user)
        }
        val url = address.trimEnd('/') + "/copytrading/v1/" + path
        val builder = Request.Builder().url(url).header("X-User-Id", user)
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

    /** Hands the server a purchase the store reported (product and purchase token), which it checks and keeps for the user. */
    fun reportPurchase(productId: String, purchaseToken: String) {
        val body = JsonObject()
        body.addProperty("productId", productId)
        body.addProperty("purchaseToken", purchaseToken)
        call("POST", "purchases", body, {}, {})
    }

    /** The body of a key handed to the server to check and keep. */
    protected fun credentialsBody(credentials: APICredentials): JsonObject {
        val body = JsonObject()
        body.addProperty("apiKey", credentials.apiKey)
        body.addProperty("apiSecret", credentials.apiSecret)
        body.addProperty("passphrase", credentials.passphrase)
        return body
    }

    /**
     * The key's rights as the server's check answered them: errorMessage set when refused, else reading on spot and
     * futures and trading where the answer grants it.
     */
    protected fun keyPermissions(result: JsonObject): KTAPIPermissionsItem {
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
        return permissions
    }

    companion object {
        private val client = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
    }
}
