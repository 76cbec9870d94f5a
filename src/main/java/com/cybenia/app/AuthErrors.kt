/*
 * Turns sign-in failures into text for the user and for logs: fixed status strings for common
 * outcomes, a lookup from Firebase error codes to plain sentences, and a one-line summary of an
 * exception. A network failure takes priority over any code, and an unknown or null code falls
 * back to the generic message.
 */
package com.cybenia.app

object AuthErrors {
    // Every auth error gets a plain message, never a raw error code.

    // Fixed status strings.
    const val NEED_FIELDS = "Enter your email and password first."
    const val GENERIC = "Something went wrong. Please try again."
    const val RESENT = "Verification email sent again. Check your inbox."
    const val NOT_YET = "Not verified yet. Open the newest verification email and tap its link."
    const val VERIFIED_OK = "Email verified ✓ You are fully signed in."
    const val CANCELLED = "Sign-in was cancelled."
    const val GOOGLE_FAILED = "Google sign-in didn't complete. Try again, or use email and password."
    /**
     * Holds one %s placeholder for the address the verification email went to.
     */
    const val CREATED = "Account created. A verification email was sent to %s — open it and tap its link, then come back here."

    /** A Firebase error code becomes plain words. */
    fun messageForCode(code: String?, networkFailed: Boolean = false): String {
        // The network flag wins over the code, so messageForCode("ERROR_USER_NOT_FOUND", true)
        // returns the no-connection text.
        if (networkFailed) return "No internet connection. Check your network and try again."
        return when (code) {
            "ERROR_INVALID_EMAIL", "ERROR_INVALID_EMAIL_ADDRESS" -> "That email address doesn't look right. Check it and try again."
            "ERROR_USER_NOT_FOUND" -> "No account exists for this email. Create an account first, or check the email."
            "ERROR_USER_DISABLED" -> "This account has been disabled. Please contact the developer."
            "ERROR_OPERATION_NOT_ALLOWED" -> "This sign-in method is not enabled. Please contact the developer."
            "ERROR_WRONG_PASSWORD", "ERROR_INVALID_CREDENTIAL", "ERROR_INVALID_LOGIN_CREDENTIALS" ->
                "Wrong password for this account. Try again."
            "ERROR_WEAK_PASSWORD" -> "That password is too weak. Use at least 6 characters."
            "ERROR_TOO_MANY_REQUESTS" -> "Too many attempts. Please wait a few minutes and try again."
            "ERROR_EMAIL_ALREADY_IN_USE" -> "An account with this email already exists. Sign in instead."
            "ERROR_CREDENTIAL_ALREADY_IN_USE" -> "This credential is already linked to another account."
            "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL" ->
                "This email is already used with a different sign-in method. Sign in with that method."
            "ERROR_REQUIRES_RECENT_LOGIN" -> "For your security, sign in again and then retry."
            "ERROR_NETWORK_REQUEST_FAILED" -> "No internet connection. Check your network and try again."
            else -> GENERIC
        }
    }

    /**
     * Describes an auth failure: the Firebase code or API status when there is one, otherwise the
     * exception type plus the trimmed message, cut to 120 characters.
     */
    fun describe(className: String?, message: String?, firebaseCode: String?, apiStatusName: String?, apiStatusCode: Int?): String {
        // Checks run in priority order: a non-blank Firebase code wins even when API status fields
        // are also given.
        if (!firebaseCode.isNullOrBlank()) return "FirebaseAuthException: $firebaseCode"
        if (apiStatusCode != null) {
            // A blank status name counts as absent, so name "" with code 7 gives "ApiException:
            // status 7".
            val status = apiStatusName?.takeIf { it.isNotBlank() }
            return if (status != null) "ApiException: $status ($apiStatusCode)" else "ApiException: status $apiStatusCode"
        }
        // A null or blank class name falls back to the literal Exception.
        val cls = className?.takeIf { it.isNotBlank() } ?: "Exception"
        val detail = message?.trim()?.takeIf { it.isNotEmpty() }?.let {
            // The message is trimmed before measuring, so a 150-character message keeps its first
            // 120 characters plus an ellipsis, while an empty or whitespace-only message leaves
            // just the class name.
            if (it.length > 120) it.substring(0, 120) + "…" else it
        }
        return if (detail != null) "$cls: $detail" else cls
    }
}
