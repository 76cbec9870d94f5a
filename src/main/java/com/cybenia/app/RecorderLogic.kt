package com.cybenia.app

/**
 * Pure, Android-free helpers for the recorder.
 */
object RecorderLogic {
    // 20 s @ 16 kHz mono PCM16 = 320000 samples * 2 bytes per chunk.
    const val MAX_CHUNK_BYTES = 20 * WavCodec.SAMPLE_RATE * 2 // 640,000 bytes = 20 s
    /**
     * This must stay equal to MAX_CHUNK_BYTES / 32000, which is 20.
     */
    const val MAX_CHUNK_SEC = 20

    /**
     * Splits raw 16-bit mono PCM into chunks of at most [maxBytes] (rounded down to an even
     * count), never splitting inside a 16-bit sample. An odd trailing byte is dropped.
     * Empty input or a non-positive [maxBytes] gives an empty list.
     */
    fun pcmChunks(pcm: ByteArray, maxBytes: Int = MAX_CHUNK_BYTES): List<ByteArray> {
        if (pcm.isEmpty() || maxBytes <= 0) return emptyList()
        // Rounds an odd limit down to even: a maxBytes of 7 gives chunks of 6.
        val size = maxBytes - (maxBytes % 2) // keep chunks 16-bit-frame aligned
        // A maxBytes of 1 rounds down to 0 and lands here.
        if (size <= 0) return emptyList()
        val out = ArrayList<ByteArray>()
        var i = 0
        while (i < pcm.size) {
            val end = minOf(i + size, pcm.size)
            // Drop a lone trailing byte so the final chunk stays 16-bit aligned.
            val finalEnd = if (end == pcm.size && (end - i) % 2 == 1) end - 1 else end
            if (finalEnd > i) out.add(pcm.copyOfRange(i, finalEnd))
            i = end
        }
        return out
    }

    /**
     * Whole seconds represented by [pcmBytes] of 16-bit mono PCM at 16 kHz
     * (2 bytes per sample).
     */
    fun durationSecOf(pcmBytes: Int): Long =
        (pcmBytes / 2 / WavCodec.SAMPLE_RATE).toLong()

    /** Maps a recorded transcript id to its converted-log session key. */
    fun logSessionId(recorderId: String): String = "log-$recorderId"
}
