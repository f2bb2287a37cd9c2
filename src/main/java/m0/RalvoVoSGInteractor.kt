package m0

import android.content.Context
import app.util.AppConstants
import com.google.gson.JsonObject
import com.zalvelio.forbittrex.R
import interactor.CopyTradingServerClient
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTSGCopierInfoItem
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTSGCopiersInfoItem
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTSGUpdateCopierInfoRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAPIPermissionsItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTNavDrawerInfoItem
import dagger.hilt.android.qualifiers.ApplicationContext
import settings.AccountManager
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Signal copy trading ("SG") against the app's copy-trading server, reached at the server address
 * setting: the user's access (the signal product on record for the signed-in user), the user's
 * signal copiers and everything done to them. Calls run off the main thread; their answers come
 * back on it.
 */
@Singleton
class RalvoVoSGInteractor @Inject constructor(@ApplicationContext context: Context) : CopyTradingServerClient(context) {

    /** The signal product is on record for the signed-in user; false until the server has said so. */
    @Volatile
    private var access = false
    private var accessUserId: String? = null

    fun getTabType(): AppConstants.RalvoVoType = AppConstants.RalvoVoType.CTSG_MY_CHANNELS

    fun isSignedIn(): Boolean = AccountManager.isLoggedIn()

    fun hasRalvoVoAccess(): Boolean = access && accessUserId == userId()

    /** What the screen says instead of its content: a sign-in request while signed out, else nothing. */
    fun getStatusMessage(): String = if (isSignedIn()) "" else context.getString(R.string.ctsg_sign_in_message)

    fun getNavItem(): KTNavDrawerInfoItem = KTNavDrawerInfoItem()

    /** Asks the server which products the signed-in user has; then onDone on the main thread. */
    fun refreshAccess(onDone: () -> Unit) {
        if (!isSignedIn()) {
            access = false
            onDone()
            return
        }
        call("GET", "access", null, { data ->
            access = data.asJsonObject.get("ctsg").asBoolean
            accessUserId = userId()
            onDone()
        }, {
            access = false
            onDone()
        })
    }

    fun fetchAffiliateLink(onLink: (String) -> Unit) {
        call("GET", "affiliate", null, { data -> onLink(data.asJsonObject.get("link").asString) }, { onLink("") })
    }

    fun loadCopiers(onResult: (CTSGCopiersInfoItem) -> Unit, onError: (String) -> Unit) {
        call("GET", "sg/copiers", null, { data -> onResult(gson.fromJson(data, CTSGCopiersInfoItem::class.java)) }, onError)
    }

    /** Sends the settings the request marked as changed. */
    fun updateCopier(request: CTSGUpdateCopierInfoRequest, onResult: (CTSGCopierInfoItem) -> Unit, onError: (String) -> Unit) {
        val body = JsonObject()
        body.add("copier", gson.toJsonTree(request.copierInfo()))
        body.add("updateTypes", gson.toJsonTree(request.updateTypes().map { it.name }))
        call("POST", "sg/copiers/${request.copierInfo().id()}/update", body, { data ->
            onResult(gson.fromJson(data, CTSGCopierInfoItem::class.java))
        }, onError)
    }

    fun setPaused(copier: CTSGCopierInfoItem, paused: Boolean, onResult: (CTSGCopierInfoItem) -> Unit, onError: (String) -> Unit) {
        val body = JsonObject()
        body.addProperty("paused", paused)
        call("POST", "sg/copiers/${copier.id()}/pause", body, { data -> onResult(gson.fromJson(data, CTSGCopierInfoItem::class.java)) }, onError)
    }

    fun resetCopier(copier: CTSGCopierInfoItem, onResult: (CTSGCopierInfoItem) -> Unit, onError: (String) -> Unit) {
        call("POST", "sg/copiers/${copier.id()}/reset", JsonObject(), { data -> onResult(gson.fromJson(data, CTSGCopierInfoItem::class.java)) }, onError)
    }

    fun deleteCopier(copier: CTSGCopierInfoItem, onDone: () -> Unit, onError: (String) -> Unit) {
        call("POST", "sg/copiers/${copier.id()}/delete", JsonObject(), { onDone() }, onError)
    }

    fun deleteApiKeys(copier: CTSGCopierInfoItem, onResult: (CTSGCopierInfoItem) -> Unit, onError: (String) -> Unit) {
        call("POST", "sg/copiers/${copier.id()}/keys/delete", JsonObject(), { data -> onResult(gson.fromJson(data, CTSGCopierInfoItem::class.java)) }, onError)
    }

    /**
     * Hands the key to the server, which checks it with the exchange and keeps it when valid. The
     * answer is the key's rights (errorMessage set when refused) and the copier as stored.
     */
    fun setApiKeys(copier: CTSGCopierInfoItem, credentials: APICredentials, onResult: (KTAPIPermissionsItem, CTSGCopierInfoItem?) -> Unit, onError: (String) -> Unit) {
        call("POST", "sg/copiers/${copier.id()}/keys", credentialsBody(credentials), { data ->
            val result = data.asJsonObject
            val permissions = keyPermissions(result)
            val stored = if (result.has("copier")) gson.fromJson(result.get("copier"), CTSGCopierInfoItem::class.java) else null
            onResult(permissions, stored)
        }, onError)
    }

    /** Asks whether the user is a member of the copier's (VIP) channel. */
    fun checkMembership(copier: CTSGCopierInfoItem, onResult: (Boolean) -> Unit, onError: (String) -> Unit) {
        call("POST", "sg/copiers/${copier.id()}/membership", JsonObject(), { data -> onResult(data.asJsonObject.get("member").asBoolean) }, onError)
    }

    /**
     * One line per entry of a copier's list: "signals" or "channel-signals" (open or closed),
     * "orders" (open or closed), "positions" or "wallet" (status null).
     */
    fun loadList(copier: CTSGCopierInfoItem, list: String, status: String?, onResult: (ArrayList<String>) -> Unit, onError: (String) -> Unit) {
        val query = if (status != null) "?status=$status" else ""
        call("GET", "sg/copiers/${copier.id()}/$list$query", null, { data ->
            val lines = ArrayList<String>()
            for (entry in data.asJsonArray) {
                val o = entry.asJsonObject
                lines.add(when (list) {
                    "wallet" -> "${o.get("coin").asString}: ${o.get("available").asDouble}"
                    "orders" -> "${o.get("symbol").asString} ${o.get("side").asString} ${o.get("size").asDouble} @ ${o.get("price").asDouble}"
                    "positions" -> "${o.get("symbol").asString} ${o.get("side").asString} ${o.get("size").asDouble} x${o.get("leverage").asDouble}"
                    else -> "${o.get("symbol").asString} ${o.get("side").asString} ${o.get("entry").asDouble} SL ${o.get("stopLoss").asDouble}"
                })
            }
            onResult(lines)
        }, onError)
    }

    companion object {
        @Volatile
        private var instance: RalvoVoSGInteractor? = null

        /** The one interactor of the app, for presenters built without Hilt. */
        @JvmStatic
        fun getInstance(context: Context): RalvoVoSGInteractor =
            instance ?: synchronized(this) {
                instance ?: RalvoVoSGInteractor(context.applicationContext).also { instance = it }
            }
    }
}
