package com.cybenia.app

/** Pure parsing for the gemini transcribe+translate call. */
object GeminiParse {

    /** The model JSON inside a generateContent response envelope; null = no usable candidate. */
    fun parseResponse(envelopeJson: String): GeminiResult? =
        extractText(envelopeJson)?.let(::parseModelJson)

    /** The text of the first candidate, concatenating its parts in order. */
    fun extractText(envelopeJson: String): String? {
        val root = MiniJson.parseOrNull(envelopeJson) as? Map<*, *> ?: return null
        val candidate = (root["candidates"] as? List<*>)?.firstOrNull() as? Map<*, *> ?: return null
        val parts = (candidate["content"] as? Map<*, *>)?.get("parts") as? List<*> ?: return null
        // Parts without a string "text" are skipped; if the joined text is blank, the result is
        // null, the same as having no candidate.
        return parts.mapNotNull { (it as? Map<*, *>)?.get("text") as? String }
            .joinToString("")
            .ifBlank { null }
    }

    /**
     * Parses the model's own JSON. Tolerant of a markdown code fence or surrounding chatter: the
     * fence is stripped first, then the text from the first '{' to the last '}' is parsed.
     */
    fun parseModelJson(rawText: String): GeminiResult? {
        // Strips a fence such as "```json ... ```". The closing fence is only removed when the
        // text opened with one.
        val unfenced = rawText.trim().let { text ->
            if (text.startsWith("```")) text.removePrefix("```json").removePrefix("```").trim()
                .let { if (it.endsWith("```")) it.dropLast(3).trim() else it }
            else text
        }
        val start = unfenced.indexOf('{')
        val end = unfenced.lastIndexOf('}')
        // Rejects text with no '{', or with no '}' after the first '{'.
        if (start < 0 || end <= start) return null
        val map = MiniJson.parseOrNull(unfenced.substring(start, end + 1)) as? Map<*, *> ?: return null
        val detected = map["detected"] as? String ?: return null
        val original = map["original"] as? String ?: return null
        val translation = map["translation"] as? String ?: return null
        // Only the language tag is trimmed; the transcription and translation stay exactly as the
        // model returned them.
        return GeminiResult(detected.trim(), original, translation)
    }
}
