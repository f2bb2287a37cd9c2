package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

/** A text to translate from one language to another (two-letter codes). */
class KTTranslationRequest(val text: String, val fromLang: String, val toLang: String)
