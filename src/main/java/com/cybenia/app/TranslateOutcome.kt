package com.cybenia.app

/** Result of [TranslatorEngine.translate]. */
sealed class TranslateOutcome {
    data class Success(val text: String) : TranslateOutcome()
    /** A model is missing; carries the human-readable missing-language name. */
    data class ModelNeeded(val missingName: String) : TranslateOutcome()
    /**
     * Holds the exception message, or its class name when the message is null.
     */
    data class Failure(val message: String) : TranslateOutcome()
}
