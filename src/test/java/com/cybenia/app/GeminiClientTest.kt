/*
 * Checks GeminiClient.interpret against a GeminiStandIn server that accepts only test-key and can
 * refuse chosen models with chosen HTTP codes. Each interpret call points the client at that
 * server through the BASE_URL_PROPERTY system property and stores the key. It then polls the main
 * looper until one of the two callbacks fires. stop() shuts the server and clears the property.
 * The server's model list shows which models were asked, and in what order.
 */
package com.cybenia.app

import android.os.Looper
import geministandin.GeminiStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GeminiClientTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Null until interpret runs, because boostNeedsHybridThenAKey never starts a server; that is
     * why stop() uses ?. on it.
     */
    private var standIn: GeminiStandIn? = null

    @After
    fun stop() {
        standIn?.stop()
        System.clearProperty(GeminiClient.BASE_URL_PROPERTY)
    }

    /** Runs interpret against a stand-in that refuses as told; the outcome and the models asked. */
    private fun interpret(key: String, refusals: Map<String, Int>): Pair<Any, List<String>> {
        val server = GeminiStandIn("test-key", refusals = refusals).start().also { standIn = it }
        System.setProperty(GeminiClient.BASE_URL_PROPERTY, server.baseUrl)
        SecureStore.setApiKey(ctx, key)
        var outcome: Any? = null
        // 32000 zero bytes are one second of 16 kHz 16-bit mono audio, which is why the expected
        // texts read 1.0 s. Both callbacks store into outcome, so it is typed Any.
        GeminiClient.interpret(ctx, WavCodec.pcmToWav(ByteArray(32000)), "de", "en", { outcome = it }, { outcome = it })
        val until = System.currentTimeMillis() + 20_000
        while (outcome == null && System.currentTimeMillis() < until) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // If neither callback fired within 20 s, outcome!! throws and the test fails.
        return outcome!! to server.models.toList()
    }

    @Test
    fun overloadFallsBackOnceToTheLiteModel() {
        val (ok, asked) = interpret("test-key", mapOf("gemini-3.5-flash" to 503))
        assertEquals(GeminiResult("de", "[1.0 s of speech in German]", "[1.0 s of speech rendered in English]"), ok)
        // A 503 on the main model leads to exactly one more request, to the lite model.
        assertEquals(listOf("gemini-3.5-flash", "gemini-3.5-flash-lite"), asked)
    }

    @Test
    fun quotaOnBothModelsFailsAsQuotaAfterOneRetry() {
        val (failure, asked) = interpret("test-key", mapOf("gemini-3.5-flash" to 429, "gemini-3.5-flash-lite" to 429))
        assertEquals(GeminiFailure(FailureKind.QUOTA, "HTTP 429"), failure)
        assertEquals(2, asked.size)
    }

    @Test
    fun wrongKeyFailsAsAuthWithoutRetry() {
        val (failure, asked) = interpret("bad-key", emptyMap())
        // The server rejects any key but test-key with HTTP 400, which counts as AUTH and is not
        // retried on the lite model.
        assertEquals(GeminiFailure(FailureKind.AUTH, "HTTP 400"), failure)
        assertEquals(listOf("gemini-3.5-flash"), asked)
    }

    @Test
    fun boostNeedsHybridThenAKey() {
        // Robolectric gives each test a fresh application, so hybrid starts off and no key is
        // stored.
        assertEquals(BoostAvailability.HYBRID_OFF, BoostCheck.availability(ctx))
        SettingsStore.setHybridEnabled(ctx, true)
        assertEquals(BoostAvailability.NO_KEY, BoostCheck.availability(ctx))
        SecureStore.setApiKey(ctx, "k")
        assertEquals(BoostAvailability.READY, BoostCheck.availability(ctx))
    }
}
