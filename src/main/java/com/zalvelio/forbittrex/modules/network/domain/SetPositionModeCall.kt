/*
 * Switches the futures position mode with a signed POST that carries a JSON body. The body text is
 * built first, because the signature payload is the timestamp, method and path followed by that
 * exact text. The same string is then wrapped as the request body. After signing, the coroutine
 * waits the mapper's per-mode delay. The client then sends the key, signature, timestamp,
 * passphrase, URL and body.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGAPIResponseBaseObject
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdatePositionModeRequest
import app.util.AppConstants.PositionMode
import kotlinx.coroutines.delay
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * POST /api/v2/mix/account/set-position-mode
 *
 * Cambia el modo de posicion del contrato: hedge_mode para HEDGE,
 * one_way_mode en cualquier otro caso.
 */
internal object SetPositionModeCall {
    suspend operator fun invoke(
        isSandbox: Boolean,
        mapper: ApiResponseMapper,
        request: KTUpdatePositionModeRequest
    ): BTGAPIResponseBaseObject {
        val baseUrl = if (isSandbox) "https://openapi-sandbox.kucoin.com" else "https://api.bitget.com"

        val body = JSONObject().apply {
            put("productType", mapper.productTypeOf(request.infoItem))
            put(
                "posMode",
                if (request.positionMode.type == PositionMode.HEDGE) "hedge_mode" else "one_way_mode"
            )
        }

        val ts = mapper.getRequestTimestamp2()
        // Newlines are stripped, and this single variable feeds both the signed payload and the
        // sent body, so the two are always identical.
        val requestBodyString = body.toString().replace("\n", "")
        val requestBody =
            requestBodyString.toRequestBody("application/json".toMediaTypeOrNull())
        // The payload joins the timestamp, method, path and body with no separators between them.
        val signPayload = ts + "POST/api/v2/mix/account/set-position-mode" + requestBodyString
        val url = "$baseUrl/api/v2/mix/account/set-position-mode"
        val sign = mapper.signQuery(signPayload, request.credentials)

        // ts and the signature are computed before this wait, so both reflect the time before the
        // delay.
        delay(mapper.getTimeOffset(request.infoItem.tradingMode))

        val client = mapper.getClient()
        return client.cancelStopOrder(
            request.credentials.apiKey,
            sign,
            ts,
            request.credentials.passphrase,
            url,
            requestBody
        )
    }
}
