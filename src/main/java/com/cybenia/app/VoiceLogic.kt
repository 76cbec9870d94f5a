package com.cybenia.app

import java.util.Locale

/**
 * Voice choice by the user's gender and accent preferences. A gender is "male" or "female" and is
 * read from the voice name; an accent is a locale tag such as "en-GB" matched against the voice's
 * locale.
 */
object VoiceLogic {

    fun normalizeGender(gender: String?): String? =
        gender?.trim()?.lowercase(Locale.ROOT)?.takeIf { it == "male" || it == "female" }

    /** A well-formed locale tag with a region, e.g. "en_gb" gives "en-GB"; otherwise null. */
    fun normalizeAccent(accent: String?): String? {
        val locale = Locale.forLanguageTag(accent?.trim()?.replace('_', '-') ?: return null)
        if (locale.language.isEmpty() || locale.country.isEmpty()) return null
        return locale.toLanguageTag()
    }

    private fun genderOf(v: VoiceInfo): String? {
        val n = v.name.lowercase(Locale.ROOT)
        return when {
            "female" in n -> "female"
            "male" in n -> "male"
            else -> null
        }
    }

    private fun matchesAccent(v: VoiceInfo, accent: String): Boolean =
        normalizeAccent(v.localeTag).equals(accent, ignoreCase = true)

    /** True when no accent is set, or some voice speaks it. */
    fun hasAccentMatch(voices: List<VoiceInfo>, accent: String?): Boolean {
        val a = normalizeAccent(accent) ?: return true
        return voices.any { matchesAccent(it, a) }
    }

    /** The voice for the preferences, or null (keep the default) when neither is set or none fits. */
    fun pick(voices: List<VoiceInfo>, gender: String?, accent: String?): VoiceInfo? {
        val g = normalizeGender(gender)
        val a = normalizeAccent(accent)
        if (g == null && a == null) return null
        val byAccent = if (a == null) voices else voices.filter { matchesAccent(it, a) }
        if (byAccent.isEmpty()) return null
        return if (g == null) byAccent.first() else byAccent.firstOrNull { genderOf(it) == g } ?: byAccent.first()
    }

    /** As [pick], among the voices of [langCode]; the accent counts only when it is of that language. */
    fun pickForSpeech(voices: List<VoiceInfo>, gender: String?, accent: String?, langCode: String): VoiceInfo? {
        val lang = Locale.forLanguageTag(PairLogic.speechTag(langCode)).language
        val own = voices.filter { Locale.forLanguageTag(it.localeTag).language == lang }
        val a = normalizeAccent(accent)?.takeIf { Locale.forLanguageTag(it).language == lang }
        return pick(own, gender, a)
    }
}
