package com.cybenia.app

/**
 * Pure auto-detect debounce: turns a stream of per-hop language identifications
 * into a stable "which language is spoken now" decision.
 *
 * Rules:
 *  - A hop identified at [minConfidence] or better is a vote; lower-confidence
 *    hops are ignored.
 *  - A different language must be seen [needed] consecutive confident hops
 *    before it takes over. The seed (current side) never "switches" to itself.
 *  - [onIdentified] returns the new language exactly on the hop it flips.
 */
class AutoDetectSwitcher(
    seed: String,
    private val needed: Int = 2,
    private val minConfidence: Float = 0.5f,
) {
    /**
     * A seed that normalizeCode rejects falls back to "en".
     */
    var current: String = PairLogic.normalizeCode(seed) ?: "en"
        private set
    private var candidate: String? = null
    private var streak = 0

    /** Feed one identified hop. Returns the new language code ONLY when this flips the swap. */
    fun onIdentified(code: String, confidence: Float): String? {
        // Codes that normalizeCode rejects are ignored and leave the current streak untouched.
        val lang = PairLogic.normalizeCode(code) ?: return null
        if (confidence < minConfidence) return null // too weak a read to count
        // Hearing the current language again discards pending votes, so a switch needs consecutive
        // hops.
        if (lang == current) { candidate = null; streak = 0; return null }
        // With needed = 2, "fr", "fr" flips on the second hop. "fr", "de", "fr" never reaches a
        // streak of 2.
        if (lang == candidate) streak++ else { candidate = lang; streak = 1 }
        if (streak >= needed) {
            current = lang
            candidate = null
            streak = 0
            return lang
        }
        return null
    }

    /** Accept an external swap and clear pending votes. */
    fun reset(newCurrent: String) {
        // An unrecognised code keeps the existing language but still clears the votes.
        current = PairLogic.normalizeCode(newCurrent) ?: current
        candidate = null
        streak = 0
    }
}
