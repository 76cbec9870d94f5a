package com.cybenia.app

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Platform speech synthesizer, used to voice a translation on-device. Holds one
 * [TextToSpeech] engine, created on construction; [speak] waits for it to be ready
 * and speaks with the right voice for the language.
 */
class Speaker(ctx: Context) {
    private val appCtx = ctx.applicationContext
    private var tts: TextToSpeech? = null
    private var ready = false
    private var failed = false
    private var pending: Pending? = null

    private data class Pending(
        val text: String,
        val langCode: String,
        val flush: Boolean,
        val onResult: ((ok: Boolean, reason: String?) -> Unit)?,
    )

    /**
     * The callback may run after speak() has been called. Only one request is held while waiting,
     * and a newer call replaces the older one without invoking its callback.
     */
    init {
        tts = TextToSpeech(appCtx) { status ->
            if (status == TextToSpeech.SUCCESS) {
                ready = true
                pending?.let { p ->
                    pending = null
                    doSpeak(p.text, p.langCode, p.flush, p.onResult)
                }
            } else {
                failed = true
                pending?.let { p ->
                    pending = null
                    p.onResult?.invoke(false, "tts_init")
                }
            }
        }
    }

    /**
     * Speak [text]. [onResult] reports whether audio was actually produced and, if not,
     * a reason code: "tts_init" (engine failed to start), "no_voice" (no installed voice
     * for the language) or "tts_error".
     */
    fun speak(
        text: String,
        langCode: String,
        flush: Boolean,
        onResult: ((ok: Boolean, reason: String?) -> Unit)? = null,
    ) {
        // Once init has failed, every call reports "tts_init" straight away; the engine is never
        // rebuilt.
        if (failed) { onResult?.invoke(false, "tts_init"); return }
        if (!ready) { pending = Pending(text, langCode, flush, onResult); return }
        doSpeak(text, langCode, flush, onResult)
    }

    private fun doSpeak(
        text: String,
        langCode: String,
        flush: Boolean,
        onResult: ((ok: Boolean, reason: String?) -> Unit)?,
    ) {
        val engine = tts
        // tts is null only after shutdown().
        if (engine == null) { onResult?.invoke(false, "tts_init"); return }
        try {
            // The language is set before the voice is chosen, so a matching voice replaces the
            // locale's default voice.
            val availability = engine.setLanguage(Locale.forLanguageTag(PairLogic.speechTag(langCode)))
            if (availability == TextToSpeech.LANG_MISSING_DATA ||
                availability == TextToSpeech.LANG_NOT_SUPPORTED
            ) {
                onResult?.invoke(false, "no_voice"); return
            }
            // Honour the user's chosen voice gender/accent.
            applySelectedVoice(engine, langCode)
            val queue = if (flush) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
            // A nanoTime suffix gives each utterance its own id.
            val r = engine.speak(text, queue, null, "umt_" + System.nanoTime())
            // ok = true means the engine accepted the request into its queue, not that playback
            // has finished.
            if (r == TextToSpeech.ERROR) onResult?.invoke(false, "tts_error") else onResult?.invoke(true, null)
        } catch (_: Exception) {
            // Degrade gracefully: no audio, report the reason to the caller.
            onResult?.invoke(false, "tts_error")
        }
    }

    /**
     * Choose the installed voice that best matches the user's gender/accent prefs
     * for this language, and apply it. Best-effort: any error falls back silently
     * to the engine's default voice.
     */
    private fun applySelectedVoice(engine: TextToSpeech, langCode: String) {
        try {
            val voices = engine.voices ?: return
            if (voices.isEmpty()) return
            // A voice with no locale gets an empty tag.
            val infos = voices.map { v -> VoiceInfo(v.name, v.locale?.toLanguageTag() ?: "") }
            val pick = VoiceLogic.pickForSpeech(
                infos,
                SettingsStore.voiceGender(appCtx),
                SettingsStore.voiceAccent(appCtx),
                langCode,
            ) ?: return
            // The match is by name against the engine's own list. If the picked name is absent,
            // the current voice stays.
            voices.firstOrNull { it.name == pick.name }?.let { engine.voice = it }
        } catch (_: Exception) {
            // Voice index / setVoice unavailable — keep the default voice.
        }
    }

    fun stop() { try { tts?.stop() } catch (_: Exception) {} }

    fun shutdown() {
        // stop() runs before shutdown() so that queued speech is dropped first.
        try { tts?.stop(); tts?.shutdown() } catch (_: Exception) {}
        tts = null
    }
}
