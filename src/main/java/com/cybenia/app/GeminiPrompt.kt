/*
 * Builds the one instruction sent with an audio clip: either transcribe in a given language or
 * detect it, then either translate or copy the transcription, and finally demand a bare JSON
 * reply. The reply's three keys are exactly the string fields GeminiParse.parseModelJson requires.
 */
package com.cybenia.app

/** The one instruction the gemini call gets: listen to the clip, transcribe, translate. */
object GeminiPrompt {

    /**
     * @param sourceCode the language to transcribe in, or null for automatic detection.
     * @param targetCode the translation target language.
     */
    fun build(sourceCode: String?, targetCode: String): String {
        // Both codes are normalized before the equality check below, so the copy-through branch
        // depends on the two normalizers producing matching forms.
        val target = PairLogic.normalizeTarget(targetCode)
        val source = sourceCode?.let { PairLogic.normalizeCode(it) }
        return buildString {
            append("You are a speech interpreter in a live meeting. Listen to the attached audio clip and ")
            if (source != null) {
                append("transcribe exactly what was said. The speaker is speaking ")
                append(LanguageCatalog.displayName(source))
                append(" (language code ").append(source).append("); transcribe in that language even if some words belong to another. ")
            } else {
                append("transcribe exactly what was said, and detect the language spoken. ")
            }
            // A null source, meaning auto-detection, is never equal to a non-null target here, so
            // the model is told to translate.
            if (source == target) {
                append("The translation language is the same as the transcription language, so set \"translation\" exactly equal to \"original\". ")
            } else {
                append("Then translate the transcription into ").append(LanguageCatalog.displayName(target))
                append(" (language code ").append(target).append("). ")
            }
            // The parser strips fences and surrounding text anyway, but it returns null unless all
            // three keys are strings.
            append("Reply with ONLY a JSON object, no markdown and no other text: ")
            append("""{"detected":"<BCP-47 language tag of the speech, e.g. ar-EG or en>",""")
            append(""""original":"<the transcription>",""")
            append(""""translation":"<the translation>"}""")
        }
    }
}
