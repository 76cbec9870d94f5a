package com.cybenia.app

import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions

/** Caches one on-device Translator per language pair. */
object TranslatorEngine {

    // Insertion-ordered map of pair key -> client.
    private val clients = mutableMapOf<String, Translator>()

    private fun client(source: String, target: String): Translator {
        // The key keeps direction, so "en>fr" and "fr>en" are separate cached clients.
        val key = "$source>$target"
        return clients.getOrPut(key) {
            Translation.getClient(
                TranslatorOptions.Builder()
                    .setSourceLanguage(source)
                    .setTargetLanguage(target)
                    .build()
            )
        }
    }

    /** Pre-warm the pair client so the first translate is snappier. No-op when source == target. */
    fun prewarm(source: String, target: String) {
        if (source == target) return
        // getOrPut stores only a client that was actually built, so a failure here caches nothing
        // and a later call retries.
        try { client(source, target) } catch (_: Exception) {}
    }

    /**
     * Translate [text] from [source] to [target]. [downloaded] is the set of on-device model
     * codes used for the ModelNeeded decision. [onDone] is invoked once.
     */
    fun translate(
        text: String,
        source: String,
        target: String,
        downloaded: Set<String>?,
        onDone: (TranslateOutcome) -> Unit
    ) {
        // Decide ModelNeeded before any ML Kit call when the downloaded set is known.
        // A null set (still loading) skips this check; otherwise the first code not in
        // the set is reported as needed.
        for (code in listOf(source, target)) {
            (if (downloaded == null || downloaded.contains(code)) continue else code).let {
                // This return exits translate, not just the lambda, so ML Kit is never called. For
                // example, with source "en" and downloaded {"fr"}, "en" is reported and the source
                // is checked first.
                onDone(TranslateOutcome.ModelNeeded(LanguageCatalog.displayName(it)))
                return
            }
        }
        try {
            client(source, target).translate(text)
                .addOnSuccessListener { result ->
                    onDone(TranslateOutcome.Success(result))
                }
                .addOnFailureListener { e ->
                    // Failure fallback: only accurate when the failure is actually a missing
                    // model. If we KNOW both are downloaded, a model problem can't be it —
                    // surface the error instead of telling the user to download an extra model.
                    val bothKnownDownloaded = downloaded?.contains(source) == true &&
                        downloaded.contains(target)
                    // When downloaded is null, every code counts as not known, so the source is
                    // named.
                    if (!bothKnownDownloaded) {
                        // null = still loading or missing → treat as needed; name the first that isn't known downloaded.
                        val missing = listOf(source, target).firstOrNull {
                            downloaded?.contains(it) != true
                        } ?: source
                        onDone(TranslateOutcome.ModelNeeded(LanguageCatalog.displayName(missing)))
                    } else {
                        onDone(TranslateOutcome.Failure(e.message ?: e.javaClass.simpleName))
                    }
                }
        } catch (e: Exception) {
            // A synchronous throw, such as from building the client, is always a Failure, never
            // ModelNeeded.
            onDone(TranslateOutcome.Failure(e.message ?: e.javaClass.simpleName))
        }
    }

    /** Close and forget all cached translators. */
    fun closeAll() {
        for (t in clients.values) { try { t.close() } catch (_: Exception) {} }
        // The map is cleared after closing, so the next client() builds a new Translator instead
        // of returning a closed one.
        clients.clear()
    }
}
