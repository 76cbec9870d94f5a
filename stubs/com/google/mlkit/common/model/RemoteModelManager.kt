// Stand-in for ML Kit's model manager (not served here). It keeps a real in-process set of
// downloaded models; "downloading" records a model at once, nothing is fetched.
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task

abstract class RemoteModel

class DownloadConditions private constructor(val wifiRequired: Boolean) {
    class Builder {
        private var wifi = false
        fun requireWifi() = apply { wifi = true }
        fun build() = DownloadConditions(wifi)
    }
}

class RemoteModelManager private constructor() {
    private val downloaded = LinkedHashSet<RemoteModel>()

    fun <T : RemoteModel> getDownloadedModels(type: Class<T>): Task<Set<T>> =
        synchronized(downloaded) { Task.forResult(downloaded.filterIsInstance(type).toSet()) }

    fun isModelDownloaded(model: RemoteModel): Boolean = synchronized(downloaded) { model in downloaded }

    fun download(model: RemoteModel, conditions: DownloadConditions): Task<Void?> {
        synchronized(downloaded) { downloaded.add(model) }
        return Task.forResult(null)
    }

    fun deleteDownloadedModel(model: RemoteModel): Task<Void?> {
        synchronized(downloaded) { downloaded.remove(model) }
        return Task.forResult(null)
    }

    companion object {
        private val instance = RemoteModelManager()
        fun getInstance(): RemoteModelManager = instance
    }
}
