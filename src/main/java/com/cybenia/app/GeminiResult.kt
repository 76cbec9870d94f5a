package com.cybenia.app

/**
 * One transcribe+translate turn from gemini: what was said and its rendering, plus the detected
 * language, all answered by the same call.
 */
data class GeminiResult(val detected: String, val original: String, val translation: String)
