/*
 * Converts between a list of RecorderRecord and JSON text: encode writes the envelope by hand,
 * quoting strings with MiniJson.quote, and decodeOrNull parses it with MiniJson and rebuilds each
 * record.
 */
package com.cybenia.app

/**
 * Hand-rolled JSON for the recorder store, built on [MiniJson].
 *
 * Envelope: {"v":1,"recordings":[{"id":…,"startedAt":…,"durationSec":…,"transcript":…,"translation":…}]}
 */
object RecorderJson {

    fun encode(records: List<RecorderRecord>): String {
        val sb = StringBuilder()
        sb.append("{\"v\":1,\"recordings\":[")
        records.forEachIndexed { i, r ->
            if (i > 0) sb.append(',')
            sb.append("{\"id\":").append(MiniJson.quote(r.id))
            sb.append(",\"startedAt\":").append(r.startedAt)
            sb.append(",\"durationSec\":").append(r.durationSec)
            sb.append(",\"transcript\":").append(MiniJson.quote(r.transcript))
            sb.append(",\"translation\":").append(MiniJson.quote(r.translation))
            sb.append('}')
        }
        sb.append("]}")
        return sb.toString()
    }

    /** Null on malformed input. */
    fun decodeOrNull(text: String): List<RecorderRecord>? = try {
        val root = MiniJson.parseOrNull(text) as? Map<*, *> ?: return null
        val list = root["recordings"] as? List<*> ?: return null
        list.map { o ->
            val m = o as? Map<*, *> ?: return null
            // Only id and startedAt are required; a missing durationSec becomes 0, and a fraction
            // such as 12.7 becomes 12 through toLong.
            RecorderRecord(
                id = m["id"] as? String ?: return null,
                startedAt = (m["startedAt"] as? Number)?.toLong() ?: return null,
                durationSec = (m["durationSec"] as? Number)?.toLong() ?: 0L,
                transcript = m["transcript"] as? String ?: "",
                translation = m["translation"] as? String ?: "",
            )
        }
    } catch (_: Exception) {
        null
    }
}
