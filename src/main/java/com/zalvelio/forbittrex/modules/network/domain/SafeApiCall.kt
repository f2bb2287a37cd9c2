/*
 * Wraps suspending API calls so they return a Resource instead of throwing, and turns HTTP error
 * bodies into GenericError values. safeApiCall runs the block on the IO dispatcher. It
 * short-circuits when TradingRepository already holds a rate-limit error, and maps HttpException
 * status codes through parseKucoinError and buildGenericError. When auto-translate is on, the
 * error message is also sent through translateViaMyMemory, which looks up TranslationCache under a
 * key from the implementer's signRequest before it calls the public MyMemory endpoint. signRequest
 * is the only member an implementer must supply.
 */
package com.zalvelio.forbittrex.modules.network.domain

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError
import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTranslationRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.kucoin.KUCAPIResponseBaseObject
import com.zalvelio.forbittrex.modules.trading.domain.repository.TradingRepository
import com.zalvelio.forbittrex.modules.translation.domain.model.MYMResponse
import java.net.URLEncoder
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.proxy.HttpClientFactory
import settings.AccountManager
import settings.AppSettings
import okhttp3.Request
import retrofit2.HttpException
import u3.TranslationCache
import app.util.FeatureFlags

interface SafeApiCall {

    fun signRequest(message: String, postfix: String): String

    /**
     * A null body, malformed JSON, or Gson returning null all give an empty
     * KUCAPIResponseBaseObject, so callers never receive null.
     */
    private fun parseKucoinError(errorBody: String?): KUCAPIResponseBaseObject {
        return try {
            val type = object : TypeToken<KUCAPIResponseBaseObject>() {}.type
            Gson().fromJson<KUCAPIResponseBaseObject?>(errorBody, type) ?: KUCAPIResponseBaseObject()
        } catch (e: Exception) {
            KUCAPIResponseBaseObject()
        }
    }

    /**
     * Without a non-empty msg, a default GenericError with no code or message is returned.
     */
    private fun buildGenericError(kucError: KUCAPIResponseBaseObject): GenericError {
        val genericError = GenericError()
        if (kucError.msg != null && kucError.msg!!.isNotEmpty()) {
            genericError.code = "ERROR_CODE_0001"
            genericError.message = kucError.msg

            // The API code is kept raw next to the fixed code; a raw "-2013" replaces
            // ERROR_CODE_0001 with ERROR_CODE_2002.
            val codeFromApi = kucError.code.toString()
            if (codeFromApi.isNotEmpty()) {
                genericError.setRawCode(codeFromApi)
                if (codeFromApi == "-2013") {
                    genericError.code = "ERROR_CODE_2002"
                }
            }
        }
        return genericError
    }

    /**
     * HMAC-SHA256 of [s] keyed with [key], Base64-encoded with line breaks removed.
     */
    fun hmacSha256Base64(s: String, key: String): String {
        // Any exception from the JCA calls yields an empty string rather than propagating.
        return try {
            val mac = Mac.getInstance("HmacSHA256")
            val secretKey = SecretKeySpec(key.toByteArray(), "HmacSHA256")
            mac.init(secretKey)
            val digest = mac.doFinal(s.toByteArray())
            // A SHA-256 digest is 32 bytes, so it encodes to 44 Base64 characters; Base64.DEFAULT
            // adds a trailing newline, which the replace drops.
            Base64.encodeToString(digest, Base64.DEFAULT).replace("\n", "")
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Returns a translation of request.text, or an empty string when no translation is cached and
     * none could be fetched.
     */
    private fun translateViaMyMemory(
        request: KTTranslationRequest
    ): String {
        val inLen = request.fromLang
        val outLen = request.toLang
        // Nothing to translate for a missing language or a same-language pair, compared
        // case-insensitively, so "en" and "EN" return "".
        if (inLen.isEmpty() || outLen.isEmpty() || inLen.equals(
                outLen, ignoreCase = true
            )
        ) {
            return ""
        }

        val textToTranslate = request.text
        // The language pair is the postfix, so the same text cached for en→de and en→fr gets
        // different keys.
        val hash = signRequest(textToTranslate, inLen + outLen)

        var translatedText =
            TranslationCache.getInstance().getCachedTranslation(hash)

        // An empty cache result is treated as a miss.
        if (translatedText.isEmpty()) {
            // URLEncoder encodes spaces as "+", and these are rewritten to "%20"; "not found" with
            // en and de becomes q=not%20found&langpair=en|de.
            val url =
                String.format(
                    "https://api.mymemory.translated.net/get?q=%1\$s&langpair=%2\$s",
                    URLEncoder.encode(textToTranslate, "UTF-8").replace("+", "%20"),
                    "$inLen|$outLen"
                )

            val request = Request.Builder().get().url(url).build()
            val client = HttpClientFactory.createClientBuilder().build()

            try {
                // This is a blocking call, which is acceptable because safeApiCall already runs on
                // Dispatchers.IO.
                val response = client.newCall(request).execute()
                val productListType = object : TypeToken<MYMResponse?>() {}.type
                val mymResponse: MYMResponse = Gson().fromJson(
                    response.body?.string(), productListType
                )

                // A reply is accepted only with status 200, no error flag and non-empty text; &lt;
                // and &gt; are unescaped before the result is cached.
                mymResponse.responseData?.let { responseData ->
                    if (mymResponse.responseStatus == 200.0 && !mymResponse.isError &&
                        responseData.translatedText.isNotEmpty()
                    ) {
                        translatedText = responseData.translatedText
                        translatedText =
                            translatedText!!.replace("&lt;", "<").replace("&gt;", ">")

                        TranslationCache.getInstance()
                            .cacheTranslation(hash, translatedText)
                    }
                }
            } catch (e: Exception) {
            }
        }
        // Network and parse failures are swallowed, so the empty cache result is returned
        // unchanged.
        return translatedText
    }

    suspend fun <Any> safeApiCall(
        block: suspend () -> Any
    ): Resource<Any> {
        // If TradingRepository.rateLimitError is already set, the call fails immediately and the
        // block never runs.
        return withContext(Dispatchers.IO) {
            var genericError: GenericError?

            try {
                genericError = TradingRepository.rateLimitError
                if (genericError != null) {
                    Resource.Failure(genericError)
                } else {
                    Resource.Success(block())
                }
            } catch (error: Throwable) {
                if (error is HttpException) {
                    val body = error.response()?.errorBody()
                    val code = error.code()

                    // 400, 401, 403, 404 and 500 are parsed from the body; 418 and 429 prefer the
                    // stored rate-limit error; any other status gives a blank GenericError.
                    genericError = when (code) {
                        400, 401, 403, 404, 500 -> {
                            buildGenericError(parseKucoinError(body?.string()))
                        }

                        418, 429 -> {
                            TradingRepository.rateLimitError
                                ?: buildGenericError(parseKucoinError(body?.string()))
                        }

                        else -> {
                            GenericError()
                        }
                    }

                    genericError?.let {
                        val originalErrorMessage =
                            it.message

                        // The message is assumed to be English and is translated into the
                        // account's language code. For "Order not found" translated as "X", the
                        // message becomes "Order not found\n(X)". An empty translation leaves the
                        // message unchanged.
                        if (AppSettings.getInstance()
                                .isAutoTranslateEnabled
                        ) {
                            val localeFrom: String =
                                "en"
                            val localeTo: String = AccountManager.getInstance()
                                .languageCode
                            val translatedText: String = translateViaMyMemory(
                                KTTranslationRequest(
                                    originalErrorMessage, localeFrom, localeTo
                                )
                            )

                            if (translatedText.isNotEmpty()) {
                                // Show the original message followed by the translation in parentheses on the next line
                                it.message =
                                    "$originalErrorMessage\n($translatedText)"
                            }
                        }
                    }
                    Resource.Failure(genericError)
                } else {
                    // Non-HTTP throwables carry no message; ERROR_CODE_0002 is set only while
                    // FeatureFlags.ErrorCodes is disabled.
                    genericError = GenericError()
                    if (!FeatureFlags.ErrorCodes.isEnabled) {
                        genericError!!.code =
                            "ERROR_CODE_0002"
                    }
                    Resource.Failure(genericError)
                }
            }
        }
    }

}
