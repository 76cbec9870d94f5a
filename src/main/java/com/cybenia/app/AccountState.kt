package com.cybenia.app

/** The account gate's state. */
enum class AccountState {
    NOT_CONFIGURED,   // account setup is not finished on this build
    /**
     * No user. This is the only state that enables the sign-in controls.
     */
    SIGNED_OUT,
    /** Signed in, but a password account's email is unverified. */
    VERIFY_EMAIL,
    /** A verified account. */
    SIGNED_IN,
}
