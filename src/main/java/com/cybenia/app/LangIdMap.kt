package com.cybenia.app

import java.util.Locale

/**
 * Maps an ML Kit Language Identification BCP-47 tag to one of our [LanguageCatalog]
 * codes, returning null instead of guessing when there's no match.
 *
 * Takes the identified tag as a plain String, never the ML Kit type itself.
 */
object LangIdMap {

    fun fromIdentified(tag: String?): String? {
        // Null, empty or whitespace-only tags yield null.
        if (tag.isNullOrBlank()) return null
        // Locale.ROOT keeps lowercasing independent of the device locale.
        val clean = tag.trim().lowercase(Locale.ROOT)
        if (clean == "und") return null
        // Drop region (en-US) or script (zh-Hans) subtags, we only need our bare base code.
        var base = clean.substringBefore('-').substringBefore('_')
        // Applied after stripping, so "iw-IL" also becomes "he".
        base = when (base) {
            "fil" -> "tl"   // Filipino maps to our Tagalog code.
            "in" -> "id"    // Legacy Indonesian code.
            "iw" -> "he"    // Legacy Hebrew code.
            else -> base
        }
        return if (LanguageCatalog.CODES.contains(base)) base else null
    }
}
