package com.cybenia.app

import java.util.Locale

/** Pure, Android-free session rules -- testable without a device. */
object SessionLogic {

    fun formatDuration(totalSec: Long): String {
        val s = if (totalSec < 0) 0L else totalSec
        // Locale.ROOT keeps ASCII digits on any device locale. Minutes are not capped at 59: 125
        // gives "2:05" and 3725 gives "62:05".
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60)
    }

    fun humanDuration(totalSec: Long): String {
        val s = if (totalSec < 0) 0L else totalSec
        // Past an hour the seconds are dropped: 3725 gives "1 h 2 min", while 125 gives "2 min 5
        // s".
        return when {
            s < 60 -> "$s s"
            s < 3600 -> "${s / 60} min ${s % 60} s"
            else -> "${s / 3600} h ${s % 3600 / 60} min"
        }
    }

    /** Keeps only the SYSTEM lines of what was already shown and appends the
     *  transcript lines after them. */
    fun mergeRecorderLines(
        existing: List<SessionLine>,
        transcript: List<SessionLine>,
    ): List<SessionLine> {
        // Earlier non-SYSTEM lines are discarded, and the transcript replaces them wholesale.
        val keepSystem = existing.filter { it.state == "SYSTEM" }
        return keepSystem + transcript
    }

    /** The most frequent detected language among a session's lines, or null. */
    fun primaryDetected(record: SessionRecord): String? =
        record.lines.mapNotNull { it.detectedLang }
            .groupingBy { it }.eachCount()
            .maxByOrNull { it.value }?.key

    /** A session is saved only when it has content: a transcript or a recording. */
    fun shouldSave(hasTranscript: Boolean, hasRecording: Boolean): Boolean =
        hasTranscript || hasRecording

    /** Whether at least one finalized line was produced. */
    fun shouldSaveLines(finalizedLines: Int): Boolean = finalizedLines >= 1

    const val ENGINE_RECORDER = "recorder"
    const val ENGINE_REPLY = "reply"
    const val ENGINE_BOOST = "boost"
    const val ENGINE_MIXED = "mixed"
    const val ENGINE_OFFLINE = "offline"
}
