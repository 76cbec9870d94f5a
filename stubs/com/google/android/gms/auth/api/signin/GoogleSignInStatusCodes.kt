// Stand-in for Play services' Google sign-in status codes (not served here; no sign-in service).
package com.google.android.gms.auth.api.signin

import com.google.android.gms.common.api.CommonStatusCodes

object GoogleSignInStatusCodes {
    const val SIGN_IN_CANCELLED = 12501

    fun getStatusCodeString(statusCode: Int): String = when (statusCode) {
        SIGN_IN_CANCELLED -> "SIGN_IN_CANCELLED"
        else -> CommonStatusCodes.getStatusCodeString(statusCode)
    }
}
