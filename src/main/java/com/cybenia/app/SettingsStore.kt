/*
 * Keeps the app's user settings in one private SharedPreferences file, with a getter and setter
 * for each setting. Most setters clean their value before writing, using ThemeCatalog, IconStyles,
 * PairLogic or VoiceLogic, and most getters clean it again on read, so an old or unexpected stored
 * value still comes back in the accepted form. Writes go through apply(), which updates the
 * in-memory copy at once and saves to disk in the background. A few getters fall back on other
 * settings: the scan and recorder targets use the listen pair's target, and replyTo uses the
 * override, then the last foreign language, then "en".
 */
package com.cybenia.app

import android.content.Context
import android.content.SharedPreferences

object SettingsStore {
    /**
     * Renaming this file name or any key below would leave values already saved on a device
     * unread, so the getters would return their defaults.
     */
    private const val PREFS = "umt_settings"
    private const val KEY_THEME = "theme_id"
    private const val KEY_ICON_STYLE = "icon_style_id"
    private const val KEY_RECORDING = "recording_enabled"
    private const val KEY_WIFI_ONLY = "wifi_only_downloads"
    private const val KEY_HYBRID = "hybrid_enabled"
    private const val KEY_ENGINE_MODE = "engine_mode"

    /**
     * These are the only two values engineMode returns and setEngineMode stores.
     */
    const val ENGINE_OFFLINE = "offline"
    const val ENGINE_BOOST = "boost"

    private const val KEY_PAIR_SOURCE = "listen_pair_source"
    private const val KEY_PAIR_TARGET = "listen_pair_target"
    private const val KEY_LAST_FOREIGN = "last_foreign_lang"
    private const val KEY_REPLY_FROM = "reply_from_lang"
    private const val KEY_REPLY_TO = "reply_to_override"
    private const val KEY_SCAN_TARGET = "scan_target"

    private const val KEY_RECORDER_AUDIO_LANG = "recorder_audio_lang"
    private const val KEY_RECORDER_TARGET = "recorder_target"

    private const val KEY_ONDEVICE_DEAD_LANGS = "ondevice_dead_langs"

    private const val KEY_SPEAK_TRANSLATIONS = "speak_translations"
    private const val KEY_VOICE_GENDER = "voice_gender"
    private const val KEY_VOICE_ACCENT = "voice_accent"

    /**
     * The preferences are looked up on every call instead of being cached here, so any Context
     * works, including a short-lived one.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * This returns the stored id as it is, which may be a legacy id such as "clean_light";
     * palette() resolves it through ThemeCatalog.forId.
     */
    fun themeId(ctx: Context): String =
        prefs(ctx).getString(KEY_THEME, ThemeCatalog.DEFAULT_ID) ?: ThemeCatalog.DEFAULT_ID

    fun setThemeId(ctx: Context, id: String) {
        // Storing forId(id).id saves the resolved id: "sandstone" is saved as "paper", and an
        // unknown id is saved as "white".
        prefs(ctx).edit().putString(KEY_THEME, ThemeCatalog.forId(id).id).apply()
    }

    fun palette(ctx: Context): Palette = ThemeCatalog.forId(themeId(ctx))

    /**
     * The stored value, or "filled" when nothing is saved, is passed through IconStyles.forId, so
     * whatever is stored is mapped by that call.
     */
    fun iconStyleId(ctx: Context): String =
        IconStyles.forId(prefs(ctx).getString(KEY_ICON_STYLE, "filled"))

    fun setIconStyleId(ctx: Context, id: String) {
        prefs(ctx).edit().putString(KEY_ICON_STYLE, IconStyles.forId(id)).apply()
    }

    fun recordingEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_RECORDING, false)

    fun setRecordingEnabled(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_RECORDING, on).apply()
    }

    /**
     * Wi-Fi-only downloads default to true, while the other boolean settings here default to
     * false.
     */
    fun wifiOnlyDownloads(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_WIFI_ONLY, true)

    fun setWifiOnlyDownloads(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_WIFI_ONLY, on).apply()
    }

    fun hybridEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_HYBRID, false)

    fun setHybridEnabled(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_HYBRID, on).apply()
    }

    /**
     * Engine mode: "boost" only when explicitly stored; anything else,
     * including the default, is "offline".
     */
    fun engineMode(ctx: Context): String =
        if (prefs(ctx).getString(KEY_ENGINE_MODE, ENGINE_OFFLINE) == ENGINE_BOOST)
            ENGINE_BOOST else ENGINE_OFFLINE

    /**
     * Any mode other than exactly "boost", for example "Boost", is stored as "offline".
     */
    fun setEngineMode(ctx: Context, mode: String) {
        prefs(ctx).edit()
            .putString(KEY_ENGINE_MODE, if (mode == ENGINE_BOOST) ENGINE_BOOST else ENGINE_OFFLINE)
            .apply()
    }

    /** Listen mode's last-used pair; brand-new installs default to auto → English. */
    fun listenPair(ctx: Context): LangPair {
        val p = prefs(ctx)
        // The elvis fallbacks cover the nullable return type of getString, so a missing source is
        // "auto" and a missing target is "en" before normalizing.
        val src = p.getString(KEY_PAIR_SOURCE, "auto") ?: "auto"
        val tgt = p.getString(KEY_PAIR_TARGET, "en") ?: "en"
        return PairLogic.normalize(LangPair(src, tgt))
    }

    fun setListenPair(ctx: Context, pair: LangPair) {
        // The pair is normalized before saving, so listenPair reads back the same normalized pair.
        val n = PairLogic.normalize(pair)
        prefs(ctx).edit()
            .putString(KEY_PAIR_SOURCE, n.source)
            .putString(KEY_PAIR_TARGET, n.target)
            .apply()
    }

    /** Last foreign language seen; Reply targets it when no override is set. */
    fun lastForeign(ctx: Context): String? =
        PairLogic.normalizeCode(prefs(ctx).getString(KEY_LAST_FOREIGN, null))

    fun setLastForeign(ctx: Context, code: String) {
        // When the code normalizes to null, nothing is written and the previous last-foreign value
        // stays.
        val c = PairLogic.normalizeCode(code) ?: return
        prefs(ctx).edit().putString(KEY_LAST_FOREIGN, c).apply()
    }

    fun replyFrom(ctx: Context): String =
        PairLogic.normalizeTarget(prefs(ctx).getString(KEY_REPLY_FROM, "en"))

    fun setReplyFrom(ctx: Context, code: String) {
        prefs(ctx).edit().putString(KEY_REPLY_FROM, PairLogic.normalizeTarget(code)).apply()
    }

    fun replyToOverride(ctx: Context): String? =
        PairLogic.normalizeCode(prefs(ctx).getString(KEY_REPLY_TO, null))

    fun setReplyToOverride(ctx: Context, code: String?) {
        // A null code, or one that normalizes to null, removes the key, so replyToOverride then
        // returns null and replyTo falls back.
        prefs(ctx).edit().also {
            val c = PairLogic.normalizeCode(code)
            if (c == null) it.remove(KEY_REPLY_TO) else it.putString(KEY_REPLY_TO, c)
        }.apply()
    }

    /**
     * For example, with no override and a last foreign language of "fr" this gives "fr"; with
     * neither set it gives "en".
     */
    fun replyTo(ctx: Context): String = replyToOverride(ctx) ?: (lastForeign(ctx) ?: "en")

    /**
     * Until a scan target is saved, this follows the listen pair's target, so changing the listen
     * pair also changes it.
     */
    fun scanTarget(ctx: Context): String =
        PairLogic.normalizeCode(prefs(ctx).getString(KEY_SCAN_TARGET, null))
            ?: listenPair(ctx).target

    fun setScanTarget(ctx: Context, code: String) {
        // The setter uses normalizeTarget, while the getter uses normalizeCode on the stored
        // value.
        prefs(ctx).edit().putString(KEY_SCAN_TARGET, PairLogic.normalizeTarget(code)).apply()
    }

    /** Spoken language of the recorder's audio. */
    fun recorderAudioLang(ctx: Context): String =
        PairLogic.normalizeSource(prefs(ctx).getString(KEY_RECORDER_AUDIO_LANG, null))

    /**
     * The audio language goes through normalizeSource on both write and read, unlike the recorder
     * target below.
     */
    fun setRecorderAudioLang(ctx: Context, code: String) {
        prefs(ctx).edit().putString(KEY_RECORDER_AUDIO_LANG, PairLogic.normalizeSource(code)).apply()
    }

    /** Language the recorder translates into. */
    fun recorderTarget(ctx: Context): String =
        PairLogic.normalizeCode(prefs(ctx).getString(KEY_RECORDER_TARGET, null))
            ?: listenPair(ctx).target

    /**
     * As with the scan target, an unset recorder target follows the listen pair's target.
     */
    fun setRecorderTarget(ctx: Context, code: String) {
        prefs(ctx).edit().putString(KEY_RECORDER_TARGET, PairLogic.normalizeTarget(code)).apply()
    }

    /** Languages marked as having an unusable on-device model. */
    fun onDeviceDeadLangs(ctx: Context): Set<String> =
        prefs(ctx).getStringSet(KEY_ONDEVICE_DEAD_LANGS, emptySet())?.toSet() ?: emptySet()

    /**
     * The set is stored as given, with no normalizing of its codes.
     */
    fun setOnDeviceDeadLangs(ctx: Context, langs: Set<String>) {
        prefs(ctx).edit().putStringSet(KEY_ONDEVICE_DEAD_LANGS, langs).apply()
    }

    fun speakTranslations(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_SPEAK_TRANSLATIONS, false)

    fun setSpeakTranslations(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_SPEAK_TRANSLATIONS, on).apply()
    }

    /** Stored voice gender preference, normalized by [VoiceLogic]. */
    fun voiceGender(ctx: Context): String? =
        VoiceLogic.normalizeGender(prefs(ctx).getString(KEY_VOICE_GENDER, null))

    /**
     * The gender is normalized by VoiceLogic before storing, and normalized again when read.
     */
    fun setVoiceGender(ctx: Context, gender: String) {
        prefs(ctx).edit().putString(KEY_VOICE_GENDER, VoiceLogic.normalizeGender(gender)).apply()
    }

    /** Stored voice accent preference, normalized by [VoiceLogic]. */
    fun voiceAccent(ctx: Context): String? =
        VoiceLogic.normalizeAccent(prefs(ctx).getString(KEY_VOICE_ACCENT, null))

    fun setVoiceAccent(ctx: Context, accent: String) {
        prefs(ctx).edit().putString(KEY_VOICE_ACCENT, VoiceLogic.normalizeAccent(accent)).apply()
    }
}
