// Stand-in for ML Kit's on-device translation (not served here). It does not translate: a
// translator whose two language models are downloaded returns the text as given, and one whose
// model is missing fails, as the real one does.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.mlkit.common.model.RemoteModel
import com.google.mlkit.common.model.RemoteModelManager

data class TranslateRemoteModel(val language: String) : RemoteModel() {
    class Builder(private val language: String) {
        fun build() = TranslateRemoteModel(language)
    }
}

class TranslatorOptions private constructor(val sourceLanguage: String, val targetLanguage: String) {
    class Builder {
        private var source = ""
        private var target = ""
        fun setSourceLanguage(code: String) = apply { source = code }
        fun setTargetLanguage(code: String) = apply { target = code }
        fun build() = TranslatorOptions(source, target)
    }
}

class Translator internal constructor(private val options: TranslatorOptions) {
    private var closed = false

    fun translate(text: String): Task<String> {
        if (closed) return Task.forException(IllegalStateException("Translator has been closed"))
        val manager = RemoteModelManager.getInstance()
        val missing = listOf(options.sourceLanguage, options.targetLanguage)
            .firstOrNull { !manager.isModelDownloaded(TranslateRemoteModel(it)) }
        return if (missing != null) Task.forException(IllegalStateException("Translation model for $missing is not downloaded"))
        else Task.forResult(text)
    }

    fun close() {
        closed = true
    }
}

object Translation {
    fun getClient(options: TranslatorOptions): Translator = Translator(options)
}
