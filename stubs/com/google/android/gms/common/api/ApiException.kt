// Stand-in for Play services' ApiException and CommonStatusCodes (not served here).
package com.google.android.gms.common.api

open class ApiException(val statusCode: Int, message: String? = null) :
    Exception("$statusCode: ${message ?: CommonStatusCodes.getStatusCodeString(statusCode)}")

object CommonStatusCodes {
    const val NETWORK_ERROR = 7

    fun getStatusCodeString(statusCode: Int): String = when (statusCode) {
        NETWORK_ERROR -> "NETWORK_ERROR"
        else -> "unknown status code: $statusCode"
    }
}
