package com.cybenia.app

/** What the segmenter decided about the audio it just consumed. */
enum class ClipEventKind {
    /** Nothing to act on yet (still silence, or mid-clip). */
    NONE,

    /** A clip just closed AND has enough speech to submit. */
    READY,

    /** A clip just closed but is too short to submit (dropped). */
    DROPPED,
}
