// Stand-in for ML Kit's language identification (not served here). It hands the text on to the
// served optimaize language-detector, which identifies it for real.
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.optimaize.langdetect.LanguageDetectorBuilder
import com.optimaize.langdetect.ngram.NgramExtractors
import com.optimaize.langdetect.profiles.LanguageProfileReader
import com.optimaize.langdetect.text.CommonTextObjectFactories

class IdentifiedLanguage(val languageTag: String, val confidence: Float)

class LanguageIdentifier internal constructor() {
    private val detector by lazy {
        LanguageDetectorBuilder.create(NgramExtractors.standard())
            .withProfiles(LanguageProfileReader().readAllBuiltIn())
            .build()
    }

    /** Candidates, best first; "und" alone when nothing is identified. */
    fun identifyPossibleLanguages(text: String): Task<List<IdentifiedLanguage>> = try {
        val found = detector.getProbabilities(CommonTextObjectFactories.forDetectingShortCleanText().forText(text))
            .map { IdentifiedLanguage(it.locale.toString(), it.probability.toFloat()) }
        Task.forResult(found.ifEmpty { listOf(IdentifiedLanguage("und", 1f)) })
    } catch (e: Exception) {
        Task.forException(e)
    }
}

object LanguageIdentification {
    fun getClient(): LanguageIdentifier = LanguageIdentifier()
}
