package com.cybenia.app

import java.util.Locale

/** Normalizes stored or picked language codes into [LanguageCatalog] codes. */
object PairLogic {

    /** A catalog code (trimmed, lower case), or null. */
    fun normalizeCode(code: String?): String? =
        code?.trim()?.lowercase(Locale.ROOT)?.takeIf { it in LanguageCatalog.CODES }

    /** [AUTO] or a catalog code. */
    fun normalizeSource(code: String?): String = normalizeCode(code) ?: AUTO

    /** A catalog code, else "en". */
    fun normalizeTarget(code: String?): String = normalizeCode(code) ?: "en"

    fun normalize(pair: LangPair): LangPair =
        LangPair(normalizeSource(pair.source), normalizeTarget(pair.target))

    /** The text-to-speech locale tag for a code: Tagalog speaks as Filipino, Norwegian as Bokmål. */
    fun speechTag(code: String): String = when (val c = normalizeTarget(code)) {
        "tl" -> "fil"
        "no" -> "nb"
        else -> c
    }
}
