package com.cybenia.app

class FallbackPolicy(private val maxConsecutiveClips: Int = 3) {

    /**
     * Only CLIP failures change this count. The other kinds neither raise nor reset it.
     */
    var consecutiveClipFailures = 0
        private set

    /**
     * Record a failure of [kind] and return the resulting action.
     * [FallbackDecision.FALL_BACK] tells the caller to fall back to the free
     * path; [FallbackDecision.INLINE_NOTE] means keep going and just show a
     * note on this clip.
     */
    fun onFailure(kind: FailureKind): FallbackDecision = when (kind) {
        // Quota, network and auth failures fall back at once, with no tolerance streak.
        FailureKind.QUOTA -> FallbackDecision.FALL_BACK
        FailureKind.NETWORK -> FallbackDecision.FALL_BACK
        FailureKind.AUTH -> FallbackDecision.FALL_BACK

        // Clip couldn't be transcribed: tolerate up to N-1 in a row, then stop.
        FailureKind.CLIP -> {
            // With the default of 3, two CLIP failures in a row give INLINE_NOTE and the third
            // gives FALL_BACK. It stays FALL_BACK until onSuccess.
            consecutiveClipFailures++
            if (consecutiveClipFailures >= maxConsecutiveClips)
                FallbackDecision.FALL_BACK
            else
                FallbackDecision.INLINE_NOTE
        }
    }

    /** A clip refined cleanly; reset the consecutive-failure streak. */
    fun onSuccess() {
        consecutiveClipFailures = 0
    }
}
