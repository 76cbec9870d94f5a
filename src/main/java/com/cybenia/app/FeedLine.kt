package com.cybenia.app

/** One row in the one-way feed. State drives async flags + why-note. */
data class FeedLine(
    val id: Long,
    val clock: String,          // "14:32"
    val original: String,
    val translation: String,
    val state: LineState,
    val badgeLang: String?,     // code shown on the ORIGINAL column (e.g. "ES","FR"); null if unknown
    val note: String?           // why async flag, e.g. "(Auto-detected Spanish — No attendee speaks Spanish)"
)
