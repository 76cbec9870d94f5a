package com.cybenia.app

/**
 * One saved Recorder session: its timing and the transcript + translation.
 * Serialized by [RecorderJson].
 */
data class RecorderRecord(
    val id: String,
    val startedAt: Long,
    val durationSec: Long,
    val transcript: String = "",
    val translation: String = "",
)
