package com.cybenia.app

import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.languageid.LanguageIdentifier

/**
 * Runs Google ML Kit's on-device language identification against a snippet of text.
 */
object LangIdentifier {

    // Trimmed texts shorter than this are not identified.
    private const val MIN_LENGTH = 4

    /**
     * Created on the first identify call, not when the object loads.
     */
    private val client: LanguageIdentifier by lazy { LanguageIdentification.getClient() }

    /**
     * Identifies the most likely language of [text]. [onDone] receives a [LangIdMap]-mapped
     * code from our [LanguageCatalog], or null if nothing identified to a supported
     * language (including "und"), along with ML Kit's own confidence value (0..1) when
     * available, 0.0 when not.
     */
    fun identify(text: String, onDone: (langCode: String?, confidence: Float) -> Unit) {
        // Length counts the trimmed text, but ML Kit gets the untrimmed text; " hi " trims to 2
        // and skips identification.
        if (text.trim().length < MIN_LENGTH) {
            onDone(null, 0f)
            return
        }
        // Catches only synchronous throws; onDone runs exactly once on every path, either here or
        // later from a task listener.
        try {
            client.identifyPossibleLanguages(text)
                .addOnSuccessListener { candidates ->
                    // Walk candidates (best first) rather than blindly trusting [0]: a
                    // "und"/unsupported top candidate must not mask a real second-place one.
                    val match = candidates.firstOrNull { LangIdMap.fromIdentified(it.languageTag) != null }
                    if (match == null) onDone(null, 0f)
                    else onDone(LangIdMap.fromIdentified(match.languageTag), match.confidence)
                }
                .addOnFailureListener { onDone(null, 0f) }
        } catch (_: Exception) {
            onDone(null, 0f)
        }
    }
}
