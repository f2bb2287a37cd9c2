package com.zalvelio.forbittrex.modules.translation.domain.model

import com.google.gson.annotations.SerializedName

/**
 * Answer of the MyMemory translation service (GET /get?q=...&langpair=en|xx).
 */
class MYMResponse(
    @SerializedName("responseData")
    val responseData: ResponseData? = null,
    @SerializedName("responseStatus")
    val responseStatus: Double = 0.0,
    @SerializedName("quotaFinished")
    val quotaFinished: Boolean? = null,
) {
    /**
     * The service answers an exhausted daily quota with a normal status but quotaFinished set;
     * its text is then a warning, not a translation.
     */
    val isError: Boolean
        get() = quotaFinished == true

    class ResponseData(
        @SerializedName("translatedText")
        val translatedText: String = "",
    )
}
