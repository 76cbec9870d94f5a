package com.cybenia.app

/**
 * A signed-in account's public facts.
 */
data class AccountUser(
    val email: String,
    val displayName: String? = null,
    val photoUrl: String? = null,
    val emailVerified: Boolean = false,
    /** Provider ids such as "password". Empty when unknown. */
    val providers: Set<String> = emptySet(),
) {
    /** Only email-password accounts have a verify-the-email step. */
    val hasPasswordProvider: Boolean get() = "password" in providers
}
