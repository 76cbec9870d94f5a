package com.cybenia.app

/**
 * Consecutive-failure tracker. Once [limit] failures happen in a row, [onError] returns true
 * and starts a new streak; a success resets the streak.
 */
class RetryStreak(private val limit: Int = 3) {
    private var streak = 0

    /** Record a failure. Returns true when the streak reached [limit], then resets. */
    fun onError(): Boolean {
        streak += 1
        // With a limit of 1 or less, every failure returns true.
        if (streak >= limit) {
            // Resetting the streak means the next true needs another full run of failures.
            streak = 0
            return true
        }
        return false
    }

    /** Record a success — resets the streak. */
    fun onSuccess() {
        streak = 0
    }
}
