package com.cybenia.app

/** One conversation line retained in a saved session, as shown in its transcript. */
data class SessionLine(
    val clock: String,
    val original: String,
    val translation: String,
    val detectedLang: String?,
    val state: String,
)
