/*
 * Pairs a segmenter decision with the speech milliseconds of the clip.
 */
package com.cybenia.app

data class ClipEvent(val kind: ClipEventKind, val speechMs: Int = 0) {
    companion object {
        val NONE = ClipEvent(ClipEventKind.NONE)
    }
}
