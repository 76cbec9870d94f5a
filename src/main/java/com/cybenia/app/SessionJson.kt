package com.cybenia.app

/**
 * Hand-rolled JSON for the session store, built on [MiniJson].
 *
 * Envelope: {"v":1,"sessions":[{"id":…,"startedAt":…,"durationSec":…,"sourceLang":…,"targetLang":…,
 * "hasAudio":…,"engine":…,"lines":[{"clock":…,"original":…,"translation":…,"detectedLang":…,"state":…}]}]}
 */
object SessionJson {

    fun encode(sessions: List<SessionRecord>): String {
        val sb = StringBuilder()
        sb.append("{\"v\":1,\"sessions\":[")
        sessions.forEachIndexed { i, r ->
            if (i > 0) sb.append(',')
            sb.append("{\"id\":").append(MiniJson.quote(r.id))
            sb.append(",\"startedAt\":").append(r.startedAt)
            sb.append(",\"durationSec\":").append(r.durationSec)
            sb.append(",\"sourceLang\":").append(MiniJson.quote(r.sourceLang))
            sb.append(",\"targetLang\":").append(MiniJson.quote(r.targetLang))
            sb.append(",\"hasAudio\":").append(r.hasAudio)
            sb.append(",\"engine\":").append(MiniJson.quote(r.engine))
            sb.append(",\"lines\":[")
            r.lines.forEachIndexed { j, l ->
                if (j > 0) sb.append(',')
                sb.append("{\"clock\":").append(MiniJson.quote(l.clock))
                sb.append(",\"original\":").append(MiniJson.quote(l.original))
                sb.append(",\"translation\":").append(MiniJson.quote(l.translation))
                sb.append(",\"detectedLang\":").append(l.detectedLang?.let(MiniJson::quote) ?: "null")
                sb.append(",\"state\":").append(MiniJson.quote(l.state))
                sb.append('}')
            }
            sb.append("]}")
        }
        sb.append("]}")
        return sb.toString()
    }

    /** Null on malformed input; one bad session or line rejects the whole list. */
    fun decodeOrNull(text: String): List<SessionRecord>? = try {
        val root = MiniJson.parseOrNull(text) as? Map<*, *> ?: return null
        val list = root["sessions"] as? List<*> ?: return null
        list.map { o ->
            val m = o as? Map<*, *> ?: return null
            val lines = (m["lines"] as? List<*> ?: return null).map { lo ->
                val l = lo as? Map<*, *> ?: return null
                SessionLine(
                    clock = l["clock"] as? String ?: "",
                    original = l["original"] as? String ?: "",
                    translation = l["translation"] as? String ?: "",
                    detectedLang = l["detectedLang"] as? String,
                    state = l["state"] as? String ?: return null,
                )
            }
            // id and startedAt are required, as in RecorderJson.
            SessionRecord(
                id = m["id"] as? String ?: return null,
                startedAt = (m["startedAt"] as? Number)?.toLong() ?: return null,
                durationSec = (m["durationSec"] as? Number)?.toLong() ?: 0L,
                sourceLang = m["sourceLang"] as? String ?: AUTO,
                targetLang = m["targetLang"] as? String ?: "en",
                lines = lines,
                hasAudio = m["hasAudio"] as? Boolean ?: false,
                engine = m["engine"] as? String ?: SessionLogic.ENGINE_OFFLINE,
            )
        }
    } catch (_: Exception) {
        null
    }
}
