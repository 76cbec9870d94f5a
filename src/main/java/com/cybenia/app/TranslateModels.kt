/*
 * Wraps ML Kit's RemoteModelManager to list, download and delete offline translation models by
 * language code, holding no state between calls. Each operation reports through a callback instead
 * of a return value. Task failures and synchronous throws reach the same callback with the
 * exception message, or the exception class name when the message is null.
 */
package com.cybenia.app

import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel

/**
 * Offline language-model downloads via ML Kit. `fetchDownloaded` reports a failure if
 * ML Kit itself errors.
 */
object TranslateModels {

    /**
     * A new model descriptor is built on each call, and the code is passed to ML Kit unchanged.
     */
    private fun modelFor(code: String): TranslateRemoteModel =
        TranslateRemoteModel.Builder(code).build()

    /** Callback: (downloadedCodes ?: null on failure, failureMessage ?: null on success). */
    fun fetchDownloaded(onDone: (Set<String>?, String?) -> Unit) {
        try {
            // Duplicate language codes from the downloaded models collapse in the set.
            RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel::class.java)
                .addOnSuccessListener { models -> onDone(models.map { it.language }.toSet(), null) }
                .addOnFailureListener { e -> onDone(null, e.message ?: e.javaClass.simpleName) }
        } catch (e: Exception) {
            // A synchronous throw gives the same (null, message) result as a task failure.
            onDone(null, e.message ?: e.javaClass.simpleName)
        }
    }

    fun download(code: String, wifiOnly: Boolean, onDone: (error: String?) -> Unit) {
        try {
            // When wifiOnly is false, the builder adds no conditions.
            val conditions = if (wifiOnly) DownloadConditions.Builder().requireWifi().build()
            else DownloadConditions.Builder().build()
            RemoteModelManager.getInstance().download(modelFor(code), conditions)
                .addOnSuccessListener { onDone(null) }
                .addOnFailureListener { e -> onDone(e.message ?: e.javaClass.simpleName) }
        } catch (e: Exception) {
            onDone(e.message ?: e.javaClass.simpleName)
        }
    }

    fun delete(code: String, onDone: (error: String?) -> Unit) {
        try {
            RemoteModelManager.getInstance().deleteDownloadedModel(modelFor(code))
                .addOnSuccessListener { onDone(null) }
                .addOnFailureListener { e -> onDone(e.message ?: e.javaClass.simpleName) }
        } catch (e: Exception) {
            onDone(e.message ?: e.javaClass.simpleName)
        }
    }
}
