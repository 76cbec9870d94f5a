/*
 * Drives the whole app through Screen against a GeminiStandIn server that accepts only test-key.
 * It covers saving and testing a key in Settings, then transcribing a recording. start() points
 * GeminiClient at the server through BASE_URL_PROPERTY before each test, and stop() undoes it
 * afterwards. settingsSaved is the shared step that turns on hybrid mode and stores the key, so
 * tests that transcribe must run it first. Waits go through Screen.waitFor or waitUntil, because
 * results arrive from other threads.
 */
package com.cybenia.app

import geministandin.GeminiStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeminiFlowTest {
    private val standIn = GeminiStandIn("test-key")

    @Before
    fun start() {
        standIn.start()
        System.setProperty(GeminiClient.BASE_URL_PROPERTY, standIn.baseUrl)
    }

    @After
    fun stop() {
        standIn.stop()
        System.clearProperty(GeminiClient.BASE_URL_PROPERTY)
    }

    /**
     * Opens Settings from the bar, switches on hybrid mode, types test-key into the one visible
     * field and saves. Later steps rely on both the stored key and the hybrid flag.
     */
    private fun settingsSaved(screen: Screen) {
        screen.tapIcon(IconCatalog.SETTINGS)
        screen.tap("Hybrid (cloud) mode")
        screen.type("test-key")
        screen.tap("Save")
        assertTrue(screen.has("API key saved."))
    }

    @Test
    fun settingsTestRefusesAWrongKeyAndSavesAGoodOne() {
        val screen = Screen()
        screen.tapIcon(IconCatalog.SETTINGS)
        screen.tap("Test")
        assertTrue(screen.has("Key test failed: no key"))
        screen.type("wrong-key")
        screen.tap("Test")
        // The message carries the HTTP status followed by the server's error text.
        screen.waitFor("Key test failed: HTTP 400: API key not valid")
        settingsSaved(screen)
        // With the field emptied, Test still succeeds, so it falls back on the saved key.
        screen.type("")
        screen.tap("Test")
        screen.waitFor("The key works.")
        assertEquals("test-key", SecureStore.apiKey(screen.activity))
        assertTrue(SettingsStore.hybridEnabled(screen.activity))
        assertEquals(BoostAvailability.READY, BoostCheck.availability(screen.activity))
    }

    @Test
    fun recordingIsTranscribedInChunksIntoRecordAndLog() {
        val screen = Screen()
        SettingsStore.setRecorderAudioLang(screen.activity, "fr")
        // Records at least 250 blocks of 100 ms, about 25 s. The pass sends this as two parts, the
        // first of them 20.0 s long.
        val row = Screen.rowLabel(screen.record(250))
        screen.tap(row)
        screen.tap("Transcribe and translate")
        // Without hybrid mode the pass does not start, and only this hint shows.
        assertTrue(screen.has("Turn on Hybrid mode in Settings to transcribe."))

        settingsSaved(screen)
        screen.tapIcon(IconCatalog.RECORDER)
        screen.tap(row)
        screen.tap("Transcribe and translate")
        assertTrue(screen.has("Transcribing part 1 of 2…"))
        screen.waitFor("Transcription done.")
        assertTrue(screen.has("[20.0 s of speech in French]"))
        assertTrue(screen.has("[20.0 s of speech rendered in English]"))

        val saved = (RecorderStore.load(screen.activity) as RecorderStore.Load.Ok).records.single()
        assertEquals(2, saved.transcript.lines().size)
        assertTrue(saved.translation.startsWith("[20.0 s of speech rendered in English]\n["))
        val log = (SessionStore.load(screen.activity) as SessionStore.Load.Ok).sessions.single()
        // One SYSTEM line for the recording, plus one TRANSLATED line per part.
        assertEquals(listOf("SYSTEM", "TRANSLATED", "TRANSLATED"), log.lines.map { it.state })
        assertEquals("fr", log.lines[1].detectedLang)
        // Both parts went to the main model, so neither needed the lite model.
        assertEquals(listOf("gemini-3.5-flash", "gemini-3.5-flash"), standIn.models)
    }

    @Test
    fun aPassThatEndsAfterTheUserWentBackLeavesTheListShown() {
        val screen = Screen()
        settingsSaved(screen)
        screen.tapIcon(IconCatalog.RECORDER)
        val row = Screen.rowLabel(screen.record(250))
        screen.tap(row)
        screen.tap("Transcribe and translate")
        // Back is tapped while the pass still runs. The pass still saves its transcript, but must
        // not bring its done message over the list.
        screen.tap("Back")
        screen.waitUntil { (RecorderStore.load(screen.activity) as RecorderStore.Load.Ok).records.single().transcript.isNotEmpty() }
        assertTrue(screen.has("Recordings"))
        assertFalse(screen.has("Transcription done."))
    }
}
