package com.cybenia.app

/**
 * Length-prefixed PCM framing.
 *
 * Wire format: repeated records of `[4-byte big-endian length][that many PCM bytes]`.
 */
object AudioFrames {
    /** Frame one PCM clip: 4-byte big-endian length, then the bytes. */
    fun frame(payload: ByteArray): ByteArray {
        // Example: a 300-byte payload gets the header 00 00 01 2C.
        val out = ByteArray(4 + payload.size)
        out[0] = ((payload.size shr 24) and 0xFF).toByte()
        out[1] = ((payload.size shr 16) and 0xFF).toByte()
        out[2] = ((payload.size shr 8) and 0xFF).toByte()
        out[3] = (payload.size and 0xFF).toByte()
        payload.copyInto(out, 4)
        return out
    }

    /** Split a concatenated frame buffer into its clips. Returns `null` on any malformed / truncated
     *  input (a negative or out-of-bounds length). A declared length of zero yields an EMPTY clip. */
    fun unframe(bytes: ByteArray): List<ByteArray>? {
        val out = ArrayList<ByteArray>()
        var off = 0
        // Empty input leaves the loop at once and returns an empty list, not null.
        while (off < bytes.size) {
            if (bytes.size - off < 4) return null                 // truncated length header
            val len = ((bytes[off].toInt() and 0xFF) shl 24) or
                ((bytes[off + 1].toInt() and 0xFF) shl 16) or
                ((bytes[off + 2].toInt() and 0xFF) shl 8) or
                (bytes[off + 3].toInt() and 0xFF)
            // A header with the top bit set reads as a negative length. Subtracting from the size
            // avoids overflowing off + 4 + len.
            if (len < 0 || bytes.size - (off + 4) < len) return null   // length past the end
            out.add(bytes.copyOfRange(off + 4, off + 4 + len))
            // Ends exactly at bytes.size on well-formed input, so no trailing bytes are left
            // unread.
            off += 4 + len
        }
        return out                                           // may be empty
    }
}
