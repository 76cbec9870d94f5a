package com.cybenia.app

/** A gemini call's failure, classified by [kind], with a readable message. */
data class GeminiFailure(val kind: FailureKind, val message: String)
