package com.cybenia.app

/**
 * Energy-gated clip segmentation: decides from one RMS value and one block
 * duration per audio read when a speech clip starts, ends, or is dropped as
 * too short.
 */
class ClipSegmenter(
    val silenceThreshold: Double = 0.010,
    val silenceMsToClose: Int = 1_200,
    val maxClipMs: Int = 20_000,
    val minSpeechMs: Int = 600,
) {

    /** True while a clip is being accumulated. */
    var clipOpen = false
        private set

    /** Total ms (speech + trailing silence) in the current clip. */
    var clipTotalMs = 0
        private set

    /** Speech ms accumulated in the current (open) clip. */
    var clipSpeechMs = 0
        private set

    /** Consecutive trailing-silence ms in the current clip (close trigger when it reaches [silenceMsToClose]). */
    var trailingSilenceMs = 0
        private set

    /**
     * Feed one audio block's [rms] and [blockMs]. Returns the resulting clip
     * decision; when it is [ClipEventKind.READY] / [ClipEventKind.DROPPED] the
     * internal state has already been reset for the next clip.
     */
    fun accept(rms: Double, blockMs: Int): ClipEvent {
        val voiced = rms >= silenceThreshold
        if (!clipOpen) {
            // Silence before any speech never opens a clip, so leading silence is not counted.
            if (!voiced) return ClipEvent.NONE // pre-speech silence: ignore, never opens a clip
            clipOpen = true
            // The opening block counts as speech in full.
            clipTotalMs = blockMs
            clipSpeechMs = blockMs
            trailingSilenceMs = 0
            return ClipEvent.NONE
        }

        // A clip is open.
        clipTotalMs += blockMs
        if (voiced) {
            clipSpeechMs += blockMs
            trailingSilenceMs = 0
        } else {
            trailingSilenceMs += blockMs
        }

        // With the defaults and 100 ms blocks, 12 silent blocks in a row close the clip.
        val closeOnSilence = trailingSilenceMs >= silenceMsToClose
        // The cap closes the clip even mid-speech, so long talk is cut into pieces of about
        // maxClipMs.
        val closeOnCap = clipTotalMs >= maxClipMs
        return if (closeOnSilence || closeOnCap) closeClip() else ClipEvent.NONE
    }

    /** Close whatever is open right now. */
    fun flush(): ClipEvent =
        if (!clipOpen) ClipEvent.NONE else closeClip()

    private fun closeClip(): ClipEvent {
        // Captured before the reset below, which zeroes clipSpeechMs.
        val speechAtClose = clipSpeechMs
        // With minSpeechMs = 600, a clip holding 500 ms of speech is DROPPED.
        val ready = speechAtClose >= minSpeechMs
        clipOpen = false
        clipTotalMs = 0
        clipSpeechMs = 0
        trailingSilenceMs = 0
        return if (ready) ClipEvent(ClipEventKind.READY, speechAtClose)
        else ClipEvent(ClipEventKind.DROPPED, speechAtClose)
    }

    companion object {
        /**
         * RMS energy of a block of 16-bit little-endian PCM (the [byteCount] bytes
         * actually read), normalised to 0..1 of the int16 amplitude range.
         */
        fun rmsOf(pcm: ByteArray, byteCount: Int): Double {
            // An odd trailing byte is ignored, and reads never go past pcm even if byteCount is
            // larger.
            val n = (byteCount / 2).coerceAtMost(pcm.size / 2)
            if (n <= 0) return 0.0
            var sum = 0.0
            var i = 0
            repeat(n) {
                // Low byte unsigned, high byte shifted. toShort() then restores the sign of the
                // 16-bit sample.
                val s = (pcm[i].toInt() and 0xff) or (pcm[i + 1].toInt() shl 8)
                // Dividing by 32768 maps -32768 to exactly -1.0, so the RMS stays within 0..1.
                val sample = s.toShort().toDouble() / 32768.0
                sum += sample * sample
                i += 2
            }
            return kotlin.math.sqrt(sum / n)
        }
    }
}
