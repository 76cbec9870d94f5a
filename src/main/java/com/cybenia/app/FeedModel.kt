package com.cybenia.app

/**
 * One-way, observer-only transcript feed. New lines APPEND at the bottom; old
 * lines NEVER rewrite, shift, or reorder — only the live (last) line is
 * emphasized. Earlier lines dim slightly but stay LEGIBLE (≥55% opacity).
 */
class FeedModel {
    private val _lines = mutableListOf<FeedLine>()
    val lines: List<FeedLine> get() = _lines

    /** In-progress ORIGINAL partial for the live line. */
    var partial: String = ""

    private var nextId = 1L

    /** Append a FINAL original line, in TRANSLATING state. Partial auto-clears. */
    fun addFinal(clock: String, original: String, badgeLang: String?): FeedLine {
        val line = FeedLine(
            id = nextId++, clock = clock, original = original,
            translation = "", state = LineState.TRANSLATING, badgeLang = badgeLang, note = null,
        )
        _lines.add(line)
        partial = "" // partial clears when a final lands
        return line
    }

    /** Fill/replace the TRANSLATION of an existing line by id. Returns the updated line. */
    fun update(id: Long, translation: String, state: LineState, badgeLang: String? = null, note: String? = null): FeedLine? {
        val i = _lines.indexOfFirst { it.id == id }
        if (i < 0) return null
        val cur = _lines[i]
        // A null badgeLang keeps the current badge, but a null note clears any earlier note, so
        // each update must repeat a note it wants to keep.
        val updated = cur.copy(
            translation = translation,
            state = state,
            badgeLang = badgeLang ?: cur.badgeLang,
            note = note,
        )
        _lines[i] = updated
        return updated
    }

    fun line(id: Long): FeedLine? = _lines.firstOrNull { it.id == id }

    /** The live (newest) line emphasizes; earlier lines dim to a legible alpha (≥ 0.55). */
    fun isEmphasized(index: Int): Boolean = index == _lines.lastIndex
    fun alphaFor(index: Int): Float = if (isEmphasized(index)) 1.0f else 0.55f // legible floor 55%

    /**
     * nextId is not reset, so ids stay unique across clears and update with an earlier id returns
     * null.
     */
    fun clear() { _lines.clear(); partial = "" }
}
