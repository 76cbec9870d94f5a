package com.cybenia.app

import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class EnginesTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun translatorNeedsBothModelsThenPassesTextThrough() {
        val outcomes = mutableListOf<TranslateOutcome>()
        val errors = mutableListOf<String?>()
        TranslatorEngine.translate("Hallo", "de", "en", setOf("en")) { outcomes.add(it) }
        TranslateModels.download("de", wifiOnly = true) { errors.add(it) }
        TranslateModels.download("en", wifiOnly = false) { errors.add(it) }
        var downloaded: Set<String>? = null
        TranslateModels.fetchDownloaded { codes, _ -> downloaded = codes }
        assertEquals(setOf("de", "en"), downloaded)
        TranslatorEngine.translate("Hallo", "de", "en", downloaded) { outcomes.add(it) }
        TranslateModels.delete("de") { errors.add(it) }
        TranslatorEngine.translate("Hallo", "de", "en", null) { outcomes.add(it) }
        TranslatorEngine.translate("Hallo", "de", "en", downloaded) { outcomes.add(it) }
        assertEquals(listOf<String?>(null, null, null), errors)
        assertEquals(TranslateOutcome.ModelNeeded("German"), outcomes[0])
        assertEquals(TranslateOutcome.Success("Hallo"), outcomes[1])
        assertEquals(TranslateOutcome.ModelNeeded("German"), outcomes[2])
        assertTrue(outcomes[3] is TranslateOutcome.Failure)
        assertEquals(TranslateDecision.PASSTHROUGH, TranslationLogic.decide("EN", " en"))
        assertEquals(TranslateDecision.TRANSLATE, TranslationLogic.decide("en", "xx"))
    }

    @Test
    fun languageIdentifierNamesFrenchAndGermanAndSkipsShortText() {
        val found = mutableListOf<Pair<String?, Float>>()
        LangIdentifier.identify("Bonjour, je voudrais réserver une table pour ce soir, s'il vous plaît.") { c, p -> found.add(c to p) }
        LangIdentifier.identify("Guten Morgen, ich möchte heute Abend einen Tisch für zwei Personen reservieren.") { c, p -> found.add(c to p) }
        LangIdentifier.identify(" abc ") { c, p -> found.add(c to p) }
        assertEquals(listOf("fr", "de", null), found.map { it.first })
        assertTrue(found[0].second > 0.5f && found[1].second > 0.5f)
        assertEquals(0f, found[2].second)
    }

    @Test
    fun speakerAndVoiceTesterUseTheChosenVoice() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE)
        ShadowTextToSpeech.addVoice(Voice("fr-FR-female", Locale.FRANCE, 400, 100, false, emptySet()))
        ShadowTextToSpeech.addVoice(Voice("fr-FR-male", Locale.FRANCE, 400, 100, false, emptySet()))
        SettingsStore.setVoiceGender(ctx, "Male")
        val results = mutableListOf<Pair<Boolean, String?>>()
        val speaker = Speaker(ctx)
        speaker.speak("Bonjour", "fr", flush = true) { ok, why -> results.add(ok to why) }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        speaker.speak("こんにちは", "ja", flush = false) { ok, why -> results.add(ok to why) }
        assertEquals(listOf(true to null, false to "no_voice"), results)
        assertEquals("Bonjour", tts.lastSpokenText)
        assertEquals("fr-FR-male", tts.currentVoice.name)

        val outcomes = mutableListOf<VoiceTestOutcome>()
        SettingsStore.setVoiceAccent(ctx, "en-GB")
        VoiceTester.test(ctx, "Hello") { outcomes.add(it) }
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        SettingsStore.setVoiceAccent(ctx, "fr_fr")
        VoiceTester.test(ctx, "Salut") { outcomes.add(it) }
        val tester = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tester.onInitListener.onInit(TextToSpeech.SUCCESS)
        idle()
        assertEquals(listOf(VoiceTestOutcome.NO_ACCENT_MATCH, VoiceTestOutcome.SPOKE), outcomes)
        assertEquals("fr-FR-male", tester.currentVoice.name)
        assertTrue(tester.isShutdown)
    }

    /** Feeds [script] to the microphone a 100 ms block a letter (L loud, . silent, x a failed read), then stops. */
    private fun capture(script: String): Triple<List<Pair<Int, Int>>, List<Boolean>, List<String>> {
        var reads = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                val c = script.getOrElse(reads++) { Thread.sleep(20); '.' }
                if (c == 'x') return -1
                for (i in 0 until sizeInBytes / 2) audioData[offsetInBytes + 2 * i + 1] = if (c == 'L' && i % 2 == 0) 0x20 else 0
                return sizeInBytes
            }
        })
        val clips = mutableListOf<Pair<Int, Int>>()
        val activity = mutableListOf<Boolean>()
        val errors = mutableListOf<String>()
        val engine = AudioClipEngine(ctx, object : AudioClipEngine.Listener {
            override fun onClip(pcm: ByteArray, speechMs: Int) { clips.add(pcm.size to speechMs) }
            override fun onSpeechActivity(active: Boolean) { activity.add(active) }
            override fun onCaptureError(message: String) { errors.add(message) }
        })
        engine.start()
        val until = System.currentTimeMillis() + 20_000
        while (engine.isRunning() && reads < script.length + 2 && System.currentTimeMillis() < until) Thread.sleep(10)
        engine.stop()
        engine.stop()
        idle()
        return Triple(clips, activity, errors)
    }

    @Test
    fun clipEngineHandsOnSpeechAndDropsAShortBurst() {
        // 1 s of speech, 1.3 s of silence, a 0.3 s burst, 1.3 s of silence.
        val (clips, activity, errors) = capture("L".repeat(10) + ".".repeat(13) + "LLL" + ".".repeat(13))
        // The clip keeps its speech and 200 ms of its trailing silence: 10 + 2 blocks of 3200 bytes.
        assertEquals(listOf(12 * 3200 to 1000), clips)
        assertEquals(listOf(true, false, true, false), activity)
        assertEquals(emptyList<String>(), errors)
    }

    @Test
    fun clipEngineCutsAtTheCapAndFlushesTheOpenClipAfterAReadError() {
        val (clips, activity, errors) = capture("L".repeat(210) + "x")
        assertEquals(listOf(200 * 3200 to 20_000, 10 * 3200 to 1000), clips)
        assertEquals(listOf(true, false, true, false), activity)
        assertEquals(listOf("microphone stream stopped"), errors)
    }

    @Test
    fun speakerAfterShutdownReportsTtsInit() {
        val results = mutableListOf<Pair<Boolean, String?>>()
        val speaker = Speaker(ctx)
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        speaker.shutdown()
        speaker.speak("Bonjour", "fr", flush = true) { ok, why -> results.add(ok to why) }
        assertEquals(listOf(false to "tts_init"), results)
    }

    @Test
    fun accountsAreNotConfiguredAndErrorsReadPlainly() {
        AuthService.ensureInit(ctx)
        assertTrue(com.google.firebase.FirebaseApp.getApps(ctx).isEmpty())
        assertEquals(false, AuthService.isConfigured(ctx))
        assertNull(AuthService.currentUser())
        assertEquals(AccountState.NOT_CONFIGURED, AccountGate.state(AuthService.isConfigured(ctx), AccountUser("a@b.c")))

        val wrongPassword = RuntimeException("wrapped", com.google.firebase.auth.FirebaseAuthException("ERROR_WRONG_PASSWORD", "bad"))
        assertEquals("Wrong password for this account. Try again.", AuthService.messageFor(wrongPassword))
        assertEquals("FirebaseAuthException: ERROR_WRONG_PASSWORD", AuthService.describeError(wrongPassword))
        val cancelled = IllegalStateException("outer", com.google.android.gms.common.api.ApiException(12501))
        assertEquals("Sign-in was cancelled.", AuthService.messageFor(cancelled))
        assertEquals("ApiException: SIGN_IN_CANCELLED (12501)", AuthService.describeError(cancelled))
        assertEquals(AuthErrors.messageForCode("ERROR_NETWORK_REQUEST_FAILED"),
            AuthService.messageFor(com.google.android.gms.common.api.ApiException(7)))
        assertEquals(AuthErrors.messageForCode(null, networkFailed = true), AuthService.messageFor(Exception("Unable to resolve host x")))
        assertEquals(AuthErrors.GENERIC, AuthService.messageFor(Exception("odd")))
        assertEquals("IllegalArgumentException: inner", AuthService.describeError(RuntimeException("outer", IllegalArgumentException(" inner "))))
    }
}
