/*
 * Maps a FirebaseUser onto the app's AccountUser value.
 */
@file:JvmName("AuthServiceKt")

package com.cybenia.app

import com.google.firebase.auth.FirebaseUser

/**
 * A missing email becomes "", a blank name null; provider ids form a set.
 */
fun FirebaseUser.toAccountUser(): AccountUser = AccountUser(
    email = email.orEmpty(),
    displayName = displayName?.takeIf { it.isNotBlank() },
    photoUrl = photoUrl?.toString(),
    emailVerified = isEmailVerified,
    providers = providerData.mapNotNull { it.providerId }.toSet(),
)
