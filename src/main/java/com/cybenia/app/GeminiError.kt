package com.cybenia.app

import java.util.Locale

object GeminiError {
    /** Classifies an HTTP code plus the response body into a failure kind. */
    fun classify(httpCode: Int, body: String?): FailureKind {
        val lower = body?.lowercase(Locale.ROOT).orEmpty()
        // Quota checks come first, so a body mentioning quota wins over the code. For example, a
        // 403 whose body says "quota" is QUOTA, not AUTH.
        return when {
            httpCode == 429 -> FailureKind.QUOTA
            "resource_exhausted" in lower || "quota" in lower -> FailureKind.QUOTA
            // Code 0 means no HTTP response was received.
            httpCode == 0 -> FailureKind.NETWORK
            httpCode == 401 || httpCode == 403 -> FailureKind.AUTH
            // A 400 is AUTH only when the body mentions an API key. Other 400s fall through to
            // CLIP.
            httpCode == 400 && ("api key" in lower || "api_key" in lower) -> FailureKind.AUTH
            else -> FailureKind.CLIP
        }
    }
}
