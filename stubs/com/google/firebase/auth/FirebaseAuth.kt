// Stand-in for Firebase Authentication (not served here; a sign-in service is not rebuilt).
// It needs an initialized FirebaseApp, as the real one does, and never has a signed-in user.
package com.google.firebase.auth

import android.net.Uri
import com.google.firebase.FirebaseApp

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        fun getInstance(): FirebaseAuth {
            FirebaseApp.getInstance()
            return instance
        }
    }
}

interface UserInfo {
    val providerId: String
}

abstract class FirebaseUser {
    abstract val email: String?
    abstract val displayName: String?
    abstract val photoUrl: Uri?
    abstract val isEmailVerified: Boolean
    abstract val providerData: List<UserInfo>
}

open class FirebaseAuthException(val errorCode: String, message: String) : RuntimeException(message)
