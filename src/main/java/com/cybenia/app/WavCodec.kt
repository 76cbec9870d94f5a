package com.cybenia.app

import java.io.ByteArrayOutputStream

/**
 * Minimal PCM16 → WAV (RIFF) wrapper: prepends the standard 44-byte RIFF/WAVE header describing
 * 16 kHz / 16-bit / mono PCM.
 */
object WavCodec {

    const val SAMPLE_RATE = 16_000
    const val CHANNELS = 1
    const val BITS_PER_SAMPLE = 16

    /** Size of the canonical PCM WAV header, in bytes (data chunk begins immediately after). */
    const val HEADER_BYTES = 44

    /**
     * Wrap ALREADY-BUFFERED little-endian PCM16 mono bytes in a RIFF/WAVE header.
     *
     * @param pcm raw PCM16 bytes starting at the first sample (NOT including any prepended header).
     * @return an array of [HEADER_BYTES] + pcm.size bytes: the WAV header followed by the PCM payload.
     */
    fun pcmToWav(pcm: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(pcm.size + HEADER_BYTES)

        // --- RIFF chunk descriptor ----------------------------------------------------------
        out.write("RIFF".toByteArray(Charsets.US_ASCII))
        // 36 = "WAVE" (4) + fmt chunk (8 + 16) + data header (8); e.g. 32,000 PCM bytes give
        // 32,036.
        writeInt(out, pcm.size + 36)           // everything after the first 8 bytes
        out.write("WAVE".toByteArray(Charsets.US_ASCII))

        // --- "fmt " sub-chunk ---------------------------------------------------------------
        out.write("fmt ".toByteArray(Charsets.US_ASCII))
        writeInt(out, 16)                      // PCM sub-chunk size
        writeShort(out, 1)                     // audio format: 1 = PCM (uncompressed)
        writeShort(out, CHANNELS)              // number of channels
        writeInt(out, SAMPLE_RATE)             // sample rate
        // Hardcoded: 16,000 × 1 channel × 2 bytes = 32,000; must change together with SAMPLE_RATE,
        // CHANNELS or BITS_PER_SAMPLE.
        writeInt(out, 32000)                   // byte rate = sampleRate × channels × bytesPerSample
        writeShort(out, CHANNELS * (BITS_PER_SAMPLE / 8)) // block align = channels × bytes/sample
        writeShort(out, BITS_PER_SAMPLE)       // bits per sample

        // --- "data" sub-chunk ---------------------------------------------------------------
        out.write("data".toByteArray(Charsets.US_ASCII))
        // Payload length only, excluding any header; one second of audio is 32,000 bytes.
        writeInt(out, pcm.size)
        out.write(pcm)

        return out.toByteArray()
    }

    /** Helpers writing multi-byte fields little-endian (WAV is always LE). */
    private fun writeInt(out: ByteArrayOutputStream, v: Int) {
        // Lowest byte first, e.g. 16,000 (0x3E80) is written 80 3E 00 00.
        out.write(v and 0xFF)
        out.write((v shr 8) and 0xFF)
        out.write((v shr 16) and 0xFF)
        out.write((v shr 24) and 0xFF)
    }

    private fun writeShort(out: ByteArrayOutputStream, v: Int) {
        // Only the low 16 bits are kept; higher bits of v are dropped.
        out.write(v and 0xFF)
        out.write((v shr 8) and 0xFF)
    }
}
