package com.cybenia.app

import android.content.Context
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseUser

/**
 * Small FirebaseAuth facade plus the helpers that turn sign-in failures into
 * user-facing text.
 */
object AuthService {

    private const val TAG = "UMT.Auth"

    /**
     * Initialise Firebase from the app's own string resources, unless a
     * FirebaseApp already exists. Missing resources leave it uninitialised;
     * failures are logged, never thrown.
     */
    fun ensureInit(ctx: Context) {
        try {
            // Return early when any FirebaseApp already exists, so repeat calls never reach
            // initializeApp, which throws if the default app is created twice.
            if (FirebaseApp.getApps(ctx).isNotEmpty()) return
            val appId = resString(ctx, R.string.google_app_id)
            val apiKey = resString(ctx, R.string.google_api_key)
            val projectId = resString(ctx, R.string.project_id)
            if (appId == null || apiKey == null || projectId == null) {
                Log.w(TAG, "Firebase resources missing; leaving uninitialised")
                return
            }
            val b = FirebaseOptions.Builder()
                .setApplicationId(appId)
                .setApiKey(apiKey)
                .setProjectId(projectId)
            // Sender id and storage bucket are optional and only set when the resource is
            // non-blank.
            resString(ctx, R.string.gcm_defaultSenderId)?.let { b.setGcmSenderId(it) }
            resString(ctx, R.string.google_storage_bucket)?.let { b.setStorageBucket(it) }
            FirebaseApp.initializeApp(ctx, b.build())
            Log.i(TAG, "Firebase initialised manually from resources")
        } catch (e: Throwable) {
            Log.w(TAG, "Firebase manual init failed", e)
        }
    }

    /**
     * Whitespace-only values count as missing, and a lookup that throws gives null instead of an
     * exception.
     */
    private fun resString(ctx: Context, id: Int): String? =
        runCatching { ctx.getString(id).trim().takeIf { it.isNotEmpty() } }.getOrNull()

    /** True when the build carries a complete Firebase config. */
    fun isConfigured(ctx: Context): Boolean =
        resString(ctx, R.string.google_app_id) != null &&
            resString(ctx, R.string.google_api_key) != null &&
            resString(ctx, R.string.project_id) != null &&
            resString(ctx, R.string.default_web_client_id) != null

    /** FirebaseAuth, or null when Firebase is unavailable. */
    fun authOrNull(): FirebaseAuth? = runCatching { FirebaseAuth.getInstance() }
        .getOrElse { Log.w(TAG, "FirebaseAuth unavailable", it); null }

    /**
     * Null both when signed out and when FirebaseAuth.getInstance() throws.
     */
    fun currentUser(): AccountUser? =
        runCatching { FirebaseAuth.getInstance().currentUser }.getOrNull()?.toAccountUser()

    /** Raw SDK user, or null when signed out or Firebase is unavailable. */
    fun firebaseUser(): FirebaseUser? = runCatching { FirebaseAuth.getInstance().currentUser }.getOrNull()

    fun signOut() {
        // Sign-out failures are only logged, so callers cannot tell whether the sign-out happened.
        runCatching { FirebaseAuth.getInstance().signOut() }
            .onFailure { Log.w(TAG, "signOut failed", it) }
    }

    /** The OAuth web client id from resources (for Google sign-in), or "". */
    fun webClientId(ctx: Context): String = resString(ctx, R.string.default_web_client_id).orEmpty()

    // ---- error handling ----

    /** Walk the cause chain to the underlying FirebaseAuth error code, if any. */
    fun errorCodeOf(e: Throwable?): String? {
        // The first FirebaseAuthException wins, so an outer wrapper's code hides any nested one.
        var cur = e
        while (cur != null) {
            if (cur is FirebaseAuthException) return cur.errorCode
            cur = cur.cause
        }
        return null
    }

    /** Walk the cause chain to a Play Services ApiException (Google sign-in), if any. */
    fun apiExceptionOf(e: Throwable?): ApiException? {
        var cur = e
        while (cur != null) {
            if (cur is ApiException) return cur
            cur = cur.cause
        }
        return null
    }

    /** Plain-language message for a sign-in failure. Never leaks raw exceptions. */
    fun messageFor(e: Throwable): String {
        // A Play Services status takes priority over any FirebaseAuth code further down the same
        // chain.
        apiExceptionOf(e)?.let { api ->
            return when (api.statusCode) {
                GoogleSignInStatusCodes.SIGN_IN_CANCELLED -> "Sign-in was cancelled."
                CommonStatusCodes.NETWORK_ERROR ->
                    AuthErrors.messageForCode("ERROR_NETWORK_REQUEST_FAILED")
                else -> "Google sign-in didn't complete. Try again, or use email and password."
            }
        }
        // Messages for known FirebaseAuth codes come from AuthErrors.
        errorCodeOf(e)?.let { return AuthErrors.messageForCode(it) }
        // Last resort is matching keywords in the outer message only. A null message gives "" and
        // therefore the generic text.
        val lower = (e.message ?: "").lowercase()
        val network = lower.contains("network") || lower.contains("unavailable") ||
            lower.contains("timeout") || lower.contains("failed to connect") ||
            lower.contains("unable to resolve host")
        if (network) return AuthErrors.messageForCode(null, networkFailed = true)
        return "Something went wrong. Please try again."
    }

    /**
     * The precise reason, for diagnostics: exception type and message, the
     * FirebaseAuth error code and the Play Services status name and number.
     * Walks to the innermost cause so the real exception shows.
     */
    fun describeError(e: Throwable): String {
        val api = apiExceptionOf(e)
        val status = api?.statusCode
        val statusName = status?.let {
            // Try the Google sign-in name table first, then the common one. statusName stays null
            // when both throw.
            runCatching { GoogleSignInStatusCodes.getStatusCodeString(it) }
                .getOrElse { _ -> runCatching { CommonStatusCodes.getStatusCodeString(it) }.getOrNull() }
        }
        var root: Throwable = e
        // Follow the chain to the last cause so the underlying exception is reported.
        while (root.cause != null) root = root.cause!!
        return AuthErrors.describe(
            className = (api ?: root).javaClass.simpleName,
            message = (api ?: root).message,
            firebaseCode = errorCodeOf(e),
            apiStatusName = statusName,
            apiStatusCode = status,
        )
    }
}
