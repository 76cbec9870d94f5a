package com.cybenia.app

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice

/**
 * Speaks sample text through the CURRENT voice settings (gender + accent) to verify them.
 *
 * The one-shot tester engine (NOT the shared speaker) is shut down only once an outcome is delivered:
 * when the utterance reports onDone / onError, or when setup fails. Shutting down immediately after
 * speak() could cut off speech mid-sentence, so we never do that.
 */
object VoiceTester {

    /**
     * Speaks [sample] through the current voice and reports the outcome exactly once:
     *  - [VoiceTestOutcome.SPOKE] when speech completes, or
     *  - [VoiceTestOutcome.NO_ACCENT_MATCH] when an accent is set but the engine has NO voice for it
     *    (no silent generic fallback — the probe runs before pick()), or
     *  - [VoiceTestOutcome.UNAVAILABLE] when TTS/voices/enqueue fails.
     */
    fun test(ctx: Context, sample: String, onResult: (VoiceTestOutcome) -> Unit) {
        val app = ctx.applicationContext
        // Declared first so the init listener can read it; a listener that runs before
        // construction returns sees null and reports UNAVAILABLE.
        var engine: TextToSpeech? = null
        // Several paths may call deliver; only the first reaches onResult.
        var delivered = false

        fun deliver(outcome: VoiceTestOutcome) {
            if (delivered) return                      // guard double-callback
            delivered = true
            // Shutdown comes before onResult and its errors are swallowed so the caller always
            // hears back; engine is null if construction threw.
            try { engine?.shutdown() } catch (_: Exception) {}
            onResult(outcome)
        }

        try {
            engine = TextToSpeech(app) { status ->
                val tts = engine
                if (status != TextToSpeech.SUCCESS || tts == null) { deliver(VoiceTestOutcome.UNAVAILABLE); return@TextToSpeech }
                try {
                    val voices: Set<Voice>? = tts.voices
                    // A null voice set gives an empty list; a voice without a locale keeps an
                    // empty tag instead of being dropped.
                    val available = voices?.map { VoiceInfo(it.name, it.locale?.toLanguageTag() ?: "") } ?: emptyList()
                    val gender = SettingsStore.voiceGender(app)
                    val accent = SettingsStore.voiceAccent(app)
                    // Probe BEFORE pick() so an unbuilt accented voice never silently speaks with the generic fallback.
                    if (!VoiceLogic.hasAccentMatch(available, accent)) { deliver(VoiceTestOutcome.NO_ACCENT_MATCH); return@TextToSpeech }
                    val choice = VoiceLogic.pick(available, gender, accent)
                    // pick returns a VoiceInfo, so the real Voice is looked up by name; with no
                    // match the engine's default voice stays.
                    val chosen = choice?.let { c -> voices?.firstOrNull { it.name == c.name } }
                    if (chosen != null) tts.voice = chosen

                    tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(utteranceId: String?) {}
                        override fun onDone(utteranceId: String?) { deliver(VoiceTestOutcome.SPOKE) }
                        @Deprecated("Deprecated in Java")
                        override fun onError(utteranceId: String?) { deliver(VoiceTestOutcome.UNAVAILABLE) }
                    })

                    // speak() returns SUCCESS(0) when ENQUEUED, not when it finishes; if enqueuing itself fails
                    // it returns ERROR(-1) — treat that as failure.
                    val result = tts.speak(sample, TextToSpeech.QUEUE_FLUSH, null, "umt_voice_test")
                    if (result == TextToSpeech.ERROR) deliver(VoiceTestOutcome.UNAVAILABLE)
                } catch (_: Exception) {
                    // Failures in settings reads, voice selection or speak() still end the test
                    // and release the engine.
                    deliver(VoiceTestOutcome.UNAVAILABLE)
                }
            }
        } catch (_: Exception) {
            // TTS engine could not even be constructed — still report it instead of failing silently.
            deliver(VoiceTestOutcome.UNAVAILABLE)
        }
    }
}
