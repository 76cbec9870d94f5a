package com.cybenia.app

/** Pure-JVM decision logic for translation. */
object TranslationLogic {

    /**
     * Decide what to do. Both codes are normalized via [PairLogic.normalizeCode].
     * Identical source and target is a pass-through — no model, no download.
     */
    fun decide(source: String, target: String): TranslateDecision {
        val src = PairLogic.normalizeCode(source)
        val tgt = PairLogic.normalizeCode(target)
        return when {
            // A code that can't be normalized can't be shown equal to the other, so it goes
            // through translation.
            src == null || tgt == null -> TranslateDecision.TRANSLATE
            src == tgt -> TranslateDecision.PASSTHROUGH
            else -> TranslateDecision.TRANSLATE
        }
    }
}
