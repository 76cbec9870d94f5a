package com.cybenia.app

/** One saved session: header facts + the conversation transcript that
 *  the translation-history detail page reopens. */
data class SessionRecord(
    val id: String,
    val startedAt: Long,
    val durationSec: Long,
    val sourceLang: String,
    val targetLang: String,
    val lines: List<SessionLine>,
    val hasAudio: Boolean = false,
    /** Engine that produced the session. */
    val engine: String = SessionLogic.ENGINE_OFFLINE,
)
