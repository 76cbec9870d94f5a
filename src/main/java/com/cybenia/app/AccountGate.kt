package com.cybenia.app

/**
 * The account gate as pure logic: given whether the Firebase build is configured and who is signed
 * in, what state is the account panel in?
 */
object AccountGate {

    /**
     * The order of the branches matters: an unconfigured build reports NOT_CONFIGURED even when a
     * user is present.
     */
    fun state(firebaseConfigured: Boolean, user: AccountUser?): AccountState = when {
        !firebaseConfigured -> AccountState.NOT_CONFIGURED
        // Accounts with known providers and no password provider have no verification link to click.
        user == null -> AccountState.SIGNED_OUT
        // When providers are empty (unknown), an unverified user falls through to VERIFY_EMAIL.
        user.emailVerified || (!user.hasPasswordProvider && user.providers.isNotEmpty()) -> AccountState.SIGNED_IN
        else -> AccountState.VERIFY_EMAIL
    }

    /**
     * Sign-in inputs are usable only when signed out. Every other state locks them.
     */
    fun controlsEnabled(state: AccountState): Boolean = state == AccountState.SIGNED_OUT

    fun stateLine(state: AccountState, user: AccountUser?): String = when (state) {
        AccountState.NOT_CONFIGURED ->
            "Account setup is not finished on this build. UMT works fully without an account — every feature stays available offline, exactly as before."
        AccountState.SIGNED_OUT ->
            "You are not signed in. Signing in is optional — UMT works fully without it, and nothing is uploaded or backed up. Sign in only if you want your name and photo on this device."
        AccountState.VERIFY_EMAIL ->
            "Signed in as ${user?.email ?: "your account"}, but the email is not verified yet. " +
                "Open the verification email and tap its link, then come back here."
        AccountState.SIGNED_IN ->
            "Signed in as ${user?.email ?: "your account"} ✓ Email verified."
    }
}
