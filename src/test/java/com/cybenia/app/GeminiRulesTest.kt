/*
 * Checks the plain rules beneath the Gemini client without a server or looper. These are reading
 * model replies, building the prompt, classifying HTTP errors and deciding when to fall back. The
 * fallback and retry cases are traced call by call, since those objects keep a count between
 * calls.
 */
package com.cybenia.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GeminiRulesTest {

    @Test
    fun parseReadsFencedAndChattyRepliesAndRejectsBrokenOnes() {
        val json = """{"detected":" fr ","original":"bonjour","translation":"hello"}"""
        val expected = GeminiResult("fr", "bonjour", "hello")
        // Code fences and surrounding chatter are stripped, and the detected code is trimmed from
        // " fr " to fr.
        assertEquals(expected, GeminiParse.parseModelJson("```json\n$json\n```"))
        assertEquals(expected, GeminiParse.parseModelJson("Sure! Here it is: $json Hope that helps."))
        // A reply without a translation field yields null.
        assertNull(GeminiParse.parseModelJson("""{"detected":"fr","original":"x"}"""))
        assertNull(GeminiParse.parseModelJson("no json here"))
        // The first candidate's text is split over two parts, and parseResponse joins them before
        // parsing.
        val envelope = """{"candidates":[{"content":{"parts":[{"text":"{\"detected\":\"fr\","},{"text":"\"original\":\"bonjour\",\"translation\":\"hello\"}"}]}}]}"""
        assertEquals(expected, GeminiParse.parseResponse(envelope))
        assertNull(GeminiParse.extractText("""{"candidates":[]}"""))
    }

    @Test
    fun promptNamesTheSourceOnlyWhenGivenAndCopiesWhenSame() {
        val manual = GeminiPrompt.build("fr", "de")
        assertTrue(manual.contains("speaking French (language code fr)"))
        assertTrue(manual.contains("into German (language code de)"))
        // With no source the prompt asks the model to detect it, and the unknown target xx falls
        // back to English.
        val auto = GeminiPrompt.build(null, "xx")
        assertTrue(auto.contains("detect the language spoken"))
        assertTrue(auto.contains("into English (language code en)"))
        val same = GeminiPrompt.build("en", "en")
        assertTrue(same.contains("exactly equal"))
        assertFalse(same.contains("Then translate"))
    }

    @Test
    fun errorsClassifyByCodeAndBody() {
        // 403 counts as QUOTA only when the body mentions quota; with an empty body it is AUTH. A
        // 400 is AUTH only for an invalid key and CLIP otherwise.
        assertEquals(FailureKind.QUOTA, GeminiError.classify(403, "quota exceeded"))
        assertEquals(FailureKind.AUTH, GeminiError.classify(403, ""))
        assertEquals(FailureKind.AUTH, GeminiError.classify(400, "API key not valid"))
        assertEquals(FailureKind.CLIP, GeminiError.classify(400, "bad audio"))
        assertEquals(FailureKind.NETWORK, GeminiError.classify(0, null))
    }

    @Test
    fun fallbackPolicyAndRetryStreakCountRunsOfFailures() {
        val policy = FallbackPolicy()
        // Trace: the first CLIP only notes and NETWORK falls back at once. The next CLIP notes and
        // the CLIP after it falls back. onSuccess clears the count, so a CLIP only notes again.
        assertEquals(FallbackDecision.INLINE_NOTE, policy.onFailure(FailureKind.CLIP))
        assertEquals(FallbackDecision.FALL_BACK, policy.onFailure(FailureKind.NETWORK))
        assertEquals(FallbackDecision.INLINE_NOTE, policy.onFailure(FailureKind.CLIP))
        assertEquals(FallbackDecision.FALL_BACK, policy.onFailure(FailureKind.CLIP))
        policy.onSuccess()
        assertEquals(FallbackDecision.INLINE_NOTE, policy.onFailure(FailureKind.CLIP))

        // With a limit of 2, onError returns true only on the second error in a row. onSuccess
        // resets the run, and after a true the count starts over, so the following error returns
        // false.
        val streak = RetryStreak(2)
        assertFalse(streak.onError())
        streak.onSuccess()
        assertFalse(streak.onError())
        assertTrue(streak.onError())
        assertFalse(streak.onError())
    }
}
