/*
 * Turns a JSON configuration text into a FirebaseConfig for one Android package, or returns null
 * when the project id, project number, matching client or app id is missing or blank. parse reads
 * project_info first, then picks the matching client entry and takes its app id, first API key and
 * web OAuth client id from it.
 */
package com.cybenia.app

data class FirebaseConfig(
    val projectId: String,
    val projectNumber: String,
    val storageBucket: String?,
    val appId: String,
    val apiKey: String,
    val webClientId: String,
) {
    /**
     * apiKey and webClientId can come back from parse as empty strings, so a parsed config may
     * still report false here.
     */
    val configured: Boolean
        get() = projectId.isNotBlank() &&
            appId.isNotBlank() &&
            apiKey.isNotBlank() &&
            webClientId.isNotBlank()

    companion object {
        const val PACKAGE_NAME: String = "com.cybenia.app"

        fun parse(jsonText: String, packageName: String = PACKAGE_NAME): FirebaseConfig? {
            val root = obj(MiniJson.parseOrNull(jsonText))
            if (root.isEmpty()) return null

            val projectInfo = obj(root["project_info"])
            val projectId = projectInfo["project_id"] as? String ?: return null
            val projectNumber = projectInfo["project_number"] as? String ?: return null
            if (projectId.isBlank() || projectNumber.isBlank()) return null

            // A client matches only when client_info.android_client_info.package_name equals
            // packageName; if none match, parse returns null.
            val client = arr(root["client"]).map(::obj).firstOrNull { candidate ->
                val clientInfo = obj(candidate["client_info"])
                val android = obj(clientInfo["android_client_info"])
                (android["package_name"] as? String) == packageName
            } ?: return null

            val clientInfo = obj(client["client_info"])
            val appId = clientInfo["mobilesdk_app_id"] as? String ?: return null
            // A missing api_key array, or one with no string current_key, yields "" rather than
            // failing the parse.
            val apiKey = arr(client["api_key"])
                .map(::obj)
                .mapNotNull { it["current_key"] as? String }
                .firstOrNull()
                .orEmpty()
            // client_type 3 is the web OAuth client
            val webClientId = arr(client["oauth_client"])
                .map(::obj)
                .firstOrNull { num(it["client_type"]).toInt() == 3 }
                ?.get("client_id") as? String
                ?: ""

            if (appId.isBlank()) return null
            return FirebaseConfig(
                projectId = projectId,
                projectNumber = projectNumber,
                storageBucket = projectInfo["storage_bucket"] as? String,
                appId = appId,
                apiKey = apiKey,
                webClientId = webClientId,
            )
        }

        // Wrong-typed or missing values become empty maps or lists, so the lookup chains in parse
        // need no null checks.
        @Suppress("UNCHECKED_CAST")
        private fun obj(v: Any?): Map<String, Any?> = v as? Map<String, Any?> ?: emptyMap()

        @Suppress("UNCHECKED_CAST")
        private fun arr(v: Any?): List<Any?> = v as? List<Any?> ?: emptyList()

        private fun num(v: Any?): Number = (v as? Number) ?: 0
    }
}
