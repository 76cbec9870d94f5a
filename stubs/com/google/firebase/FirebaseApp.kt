// Stand-in for Firebase's app registry and options (not served here). It only records the
// options it is given; no Firebase service is reached.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val options: FirebaseOptions) {
    companion object {
        private val apps = mutableListOf<FirebaseApp>()

        fun getApps(ctx: Context): List<FirebaseApp> = synchronized(apps) { apps.toList() }

        fun initializeApp(ctx: Context, options: FirebaseOptions): FirebaseApp = synchronized(apps) {
            check(apps.isEmpty()) { "FirebaseApp [DEFAULT] already exists" }
            FirebaseApp(options).also { apps.add(it) }
        }

        fun getInstance(): FirebaseApp = synchronized(apps) {
            apps.firstOrNull() ?: throw IllegalStateException("Default FirebaseApp is not initialized")
        }
    }
}

class FirebaseOptions private constructor(
    val applicationId: String,
    val apiKey: String,
    val projectId: String,
    val gcmSenderId: String?,
    val storageBucket: String?,
) {
    class Builder {
        private var applicationId = ""
        private var apiKey = ""
        private var projectId = ""
        private var gcmSenderId: String? = null
        private var storageBucket: String? = null

        fun setApplicationId(v: String) = apply { applicationId = v }
        fun setApiKey(v: String) = apply { apiKey = v }
        fun setProjectId(v: String) = apply { projectId = v }
        fun setGcmSenderId(v: String) = apply { gcmSenderId = v }
        fun setStorageBucket(v: String) = apply { storageBucket = v }
        /**
         * This build accepts an empty application id, unlike Firebase, whose build refuses one
         * that is unset.
         */
        fun build() = FirebaseOptions(applicationId, apiKey, projectId, gcmSenderId, storageBucket)
    }
}
