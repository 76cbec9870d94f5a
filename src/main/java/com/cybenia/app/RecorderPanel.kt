package com.cybenia.app

import android.app.AlertDialog
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File

/**
 * Recorder hub: microphone capture whose audio is kept and can be
 * transcribed and translated after recording via Gemini, producing a
 * transcript + translation that is also written into a Log session.
 */
class RecorderPanel(
    private val activity: MainActivity,
    private val palette: Palette,
    private val host: PanelHost,
) : Panel, RecorderEngine.Listener {

    /**
     * Resource-string shortcut used by every label in the panel; the vararg overload below passes
     * its arguments into the string's format placeholders, as in the capture-failed and
     * transcribing-progress messages.
     */
    private fun s(id: Int): String = activity.getString(id)

    private fun s(id: Int, vararg args: Any?): String = activity.getString(id, *args)

    /**
     * Vertical layout filling its parent: the error banner sits on top, and the scroll view added
     * in init takes the remaining height.
     */
    override val root: LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(palette.bg)
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
    /**
     * Lives outside container, so it survives the removeAllViews() calls in showList and
     * showDetail; it stays GONE until a load, save or playback failure sets its text and shows it.
     */
    private val banner: TextView
    /**
     * The swappable screen area; showList and showDetail each clear it and rebuild their whole
     * screen into it.
     */
    private val container: LinearLayout

    // State that must survive re-renders (recording keeps going while list scrolls, etc.).
    private var engine: RecorderEngine? = null
    /**
     * True from startRecording until onStopped or onCaptureError; onStopped reads its previous
     * value to decide whether captured audio is kept.
     */
    private var recording = false
    /**
     * Wall-clock milliseconds at start; timerTick measures elapsed time from it and the saved
     * record uses it as startedAt.
     */
    private var recordingStartedAt = 0L
    /**
     * "r" plus the start millis, e.g. "r12345"; onStopped keys the audio clip, the record and,
     * through logSessionId, the Log session from this one value.
     */
    private var pendingRecordId = ""
    /**
     * Bound to the main looper so timer ticks touch views on the UI thread; onDestroy removes all
     * of its pending callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself every 500 ms while recording; e.g. 75,400 ms elapsed gives 75 s, because
     * integer division drops the partial second before formatDuration.
     */
    private val timerTick = object : Runnable {
        override fun run() {
            // Returning without re-posting ends the loop; startRecording starts a new one.
            if (recordTimer == null || !recording) return
            recordTimer?.text = SessionLogic.formatDuration((System.currentTimeMillis() - recordingStartedAt) / 1000)
            handler.postDelayed(this, 500)
        }
    }

    /**
     * Playback state: togglePlayback sets these four fields together and stopPlayback clears them
     * together; playingId tells togglePlayback whether a tap should stop the clip that is playing.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var tempWav: File? = null
    private var playingId: String? = null
    /**
     * The button whose label flips between play and stop; showDetail assigns it first so
     * stopPlayback can reset the label even before anything has played.
     */
    private var playButton: Button? = null

    // Language choices for transcription, loaded from SettingsStore on the
    // detail screen and saved back when changed there.
    var recAudioLang: String = "auto"
    /**
     * showDetail reloads both language fields from SettingsStore each time it builds, and
     * startTranscription reads SettingsStore directly, not these fields.
     */
    var recTarget: String = "en"

    // File-transcription state.
    private var transcribing = false
    /**
     * The record being transcribed; transcribeNext ends the run if it is null.
     */
    private var transcribeRecord: RecorderRecord? = null
    /**
     * Read from settings once per run, so changing the target during a run does not affect its
     * later chunks.
     */
    private var transcribeTarget = "en"
    /**
     * Null lets the model detect the spoken language; otherwise it holds the saved audio-in code.
     */
    private var transcribeSource: String? = null
    /**
     * PCM pieces from RecorderLogic.pcmChunks; transcribeIndex walks them one request at a time.
     */
    private var transcribeChunks: List<ByteArray> = emptyList()
    private var transcribeIndex = 0
    /**
     * Per-run results, cleared at each start; only chunks with non-empty text add an entry, so
     * positions in these lists need not match chunk indexes.
     */
    private val transcriptParts = mutableListOf<String>()
    private val translationParts = mutableListOf<String>()
    private val transcribeLines = mutableListOf<SessionLine>()
    /**
     * The status view of the most recently built detail screen, tagged with its record id so
     * finishTranscription can tell whether that screen is still shown.
     */
    private var transcribeStatus: TextView? = null

    // Transient feedback shown on the list screen after an action completes.
    private var notice: String? = null
    /**
     * Set in onDestroy; the permission, level, capture-error, stop and Gemini callbacks check it
     * before touching state or views.
     */
    private var destroyed = false

    // Light status line under the record button on the list screen. Set
    // inside showList() (which is why the assignment is lateinit, not at
    // field-declaration time, like banner/container are).
    private lateinit var recordNote: TextView

    // The live timer TextView, so the per-tick Runnable can update it
    // without a full re-render. Null until the list screen is first built.
    private var recordTimer: TextView? = null
    /**
     * Kept so engine callbacks can update the list screen without a rebuild; after showDetail
     * these still point at the last list screen's views, which are no longer attached.
     */
    private var recordBtn: Button? = null
    private var recordStatus: TextView? = null

    /**
     * Builds the banner and scroll view once; later screens only replace container's children.
     */
    init {
        banner = Ui.body(activity, palette, "", 14f).apply {
            setTextColor(palette.error)
            visibility = View.GONE
            setPadding(Ui.dp(activity, 20), Ui.dp(activity, 12), Ui.dp(activity, 20), Ui.dp(activity, 4))
        }
        root.addView(banner)

        container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(activity, 16), Ui.dp(activity, 14), Ui.dp(activity, 16), Ui.dp(activity, 24))
        }
        val scroll = ScrollView(activity).apply {
            // Zero height with weight 1 makes the scroll view take all the height left below the
            // banner.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
            addView(container)
        }
        root.addView(scroll)
    }

    /**
     * Rebuilds the list on every show, so a detail screen left open is not restored.
     */
    override fun onShow() {
        showList()
    }

    override fun onHide() {
        // Capture is stopped when the panel is hidden, and any playback is released along with its
        // temp file.
        if (recording) engine?.stop()
        stopPlayback()
    }

    override fun onDestroy() {
        // Set first so callbacks arriving during or after teardown return early; pending timer
        // ticks are then dropped.
        destroyed = true
        handler.removeCallbacksAndMessages(null)
        if (recording) engine?.stop()
        engine = null
        stopPlayback()
    }

    // ------------------------------------------------------------------
    // List screen: record button + past recordings.
    // ------------------------------------------------------------------

    private fun showList() {
        // Must run before the views are cleared, or a playing clip would lose the button that can
        // stop it.
        stopPlayback()
        container.removeAllViews()
        container.addView(Ui.title(activity, palette, s(R.string.recorder_title), 20f))
        container.addView(Ui.margins(Ui.small(activity, palette, s(R.string.recorder_intro)), activity, top = 4))

        // One button both starts and stops through onRecordPressed; updateRecordUi restyles it for
        // the current state.
        val rec = Button(activity).apply {
            text = "\u23FA"
            textSize = 28f
            isAllCaps = false
            setTextColor(palette.onAccent)
            background = Ui.oval(palette.error)
            layoutParams = LinearLayout.LayoutParams(Ui.dp(activity, 76), Ui.dp(activity, 76)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = Ui.dp(activity, 16)
            }
            setOnClickListener { onRecordPressed() }
        }
        recordBtn = rec
        container.addView(rec)
        // Re-bound on every rebuild so timerTick keeps updating the visible view when the list is
        // rebuilt mid-recording.
        recordTimer = Ui.body(activity, palette, "0:00", 16f).apply { gravity = Gravity.CENTER }
            .also { container.addView(Ui.margins(it, activity, top = 8)) }
        recordStatus = Ui.small(activity, palette, s(R.string.recorder_ready), 13.5f).apply { gravity = Gravity.CENTER }
            .also { container.addView(Ui.margins(it, activity, top = 2)) }
        recordNote = Ui.small(activity, palette, "", 13f).apply {
            gravity = Gravity.CENTER
            setTextColor(palette.error)
            visibility = View.GONE
        }.also { container.addView(Ui.margins(it, activity, top = 4)) }
        // Restores the stop styling when the list is rebuilt during a recording; when idle it
        // resets the timer text to 0:00.
        updateRecordUi()

        notice?.let {
            val n = Ui.small(activity, palette, it, 13.5f)
            n.setTextColor(palette.success)
            container.addView(Ui.margins(n, activity, top = 10))
            notice = null
        }

        // A load error shows the banner and falls back to an empty list, so the empty-state text
        // appears instead of rows.
        val records = when (val loaded = RecorderStore.load(activity)) {
            is RecorderStore.Load.Error -> {
                banner.text = s(R.string.recorder_load_error, loaded.message)
                banner.visibility = View.VISIBLE
                emptyList()
            }
            is RecorderStore.Load.Ok -> {
                banner.visibility = View.GONE
                loaded.records
            }
        }

        container.addView(Ui.margins(Ui.title(activity, palette, s(R.string.recorder_sessions), 16f), activity, top = 20))
        if (records.isEmpty()) {
            container.addView(Ui.margins(Ui.body(activity, palette, s(R.string.recorder_empty), 14.5f), activity, top = 8))
        } else {
            // Rows follow the order RecorderStore returns.
            records.forEach { container.addView(recordRow(it)) }
        }
    }

    /**
     * Tapping a row opens its detail. The second line is the human duration, plus " · " and the
     * transcribed label only when the stored transcript is non-blank.
     */
    private fun recordRow(r: RecorderRecord): View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        background = Ui.rounded(activity, palette.surface, 10)
        setPadding(Ui.dp(activity, 14), Ui.dp(activity, 12), Ui.dp(activity, 14), Ui.dp(activity, 12))
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(activity, 10) }
        setOnClickListener { showDetail(r) }
        addView(Ui.body(activity, palette, "${ClockFormat.dayLabel(r.startedAt)} \u00b7 ${ClockFormat.clock(r.startedAt)}", 15.5f))
        addView(Ui.small(activity, palette,
            SessionLogic.humanDuration(r.durationSec) +
                if (r.transcript.isNotBlank()) " \u00b7 " + s(R.string.recorder_transcribed) else "",
            13f))
    }

    /**
     * Does nothing until the list screen has built the button; only the idle branch resets the
     * timer text.
     */
    private fun updateRecordUi() {
        val btn = recordBtn ?: return
        if (recording) {
            btn.text = "\u23F9"
            btn.background = Ui.actionOval(palette, recording = true)
            btn.setTextColor(palette.onAccent)
        } else {
            btn.text = "\u23FA"
            btn.background = Ui.actionOval(palette, recording = false)
            btn.setTextColor(palette.onAccent)
            recordTimer?.text = "0:00"
        }
    }

    /**
     * While recording, a press only asks the engine to stop; state is cleared later in onStopped.
     * Without permission the request is asynchronous, and recording starts from its callback
     * unless the panel was destroyed meanwhile.
     */
    private fun onRecordPressed() {
        if (recording) {
            engine?.stop()
            return
        }
        if (!host.hasMicPermission()) {
            host.requestMicPermission { granted ->
                if (destroyed) return@requestMicPermission
                if (granted) startRecording()
                else recordStatus?.run {
                    text = s(R.string.listen_perm_denied)
                    setTextColor(palette.error)
                }
            }
            return
        }
        startRecording()
    }

    private fun startRecording() {
        // If Listen currently holds the mic, stop it first and say so.
        var stoppedListen = false
        // Listen and the recorder share the microphone through host.micGate; if Listen owns it,
        // that session is stopped before this one claims it.
        if (host.micGate.owner == MicOwner.LISTEN) {
            host.stopListenSessionForMic()
            stoppedListen = true
        }
        if (stoppedListen) {
            recordNote.text = s(R.string.recorder_stopped_listen)
            recordNote.visibility = View.VISIBLE
        } else {
            // Hidden on a normal start so a note from an earlier start does not linger.
            recordNote.visibility = View.GONE
        }

        // Claimed after Listen has stopped; released in onStopped or onCaptureError.
        host.micGate.claim(MicOwner.RECORDER)
        pendingRecordId = "r" + System.currentTimeMillis()
        recordingStartedAt = System.currentTimeMillis()
        // Created lazily and reused for later recordings.
        val eng = engine ?: RecorderEngine(activity, this).also { engine = it }
        // Set before eng.start() so that onLevel, which returns unless recording is true, does not
        // drop early level reports.
        recording = true
        updateRecordUi()
        recordStatus?.text = s(R.string.recorder_recording)
        recordStatus?.setTextColor(palette.textSecondary)
        eng.start()
        // Removing first ensures a single tick loop runs even if an earlier one was still
        // scheduled.
        handler.removeCallbacks(timerTick)
        handler.post(timerTick)
    }

    // RecorderEngine.Listener
    override fun onLevel(rms: Double) {
        // An RMS at or above 0.02 shows the hearing text, e.g. 0.05; 0.01 shows the recording
        // text. Only the text changes, not its color.
        if (destroyed || !recording) return
        recordStatus?.text = if (rms >= 0.02) s(R.string.recorder_hearing) else s(R.string.recorder_recording)
    }

    override fun onCaptureError(message: String) {
        // This path clears the recording state and the mic claim, shows the error, and saves no
        // audio.
        if (destroyed) return
        recording = false
        handler.removeCallbacks(timerTick)
        host.micGate.release(MicOwner.RECORDER)
        updateRecordUi()
        recordStatus?.run {
            text = s(R.string.recorder_capture_failed, message)
            setTextColor(palette.error)
        }
    }

    override fun onStopped(pcm: ByteArray, durationMs: Long) {
        // The timer stops and the mic is released before the destroyed check, so teardown does not
        // leave the gate claimed.
        val wasRecording = recording
        recording = false
        handler.removeCallbacks(timerTick)
        host.micGate.release(MicOwner.RECORDER)
        // If no recording was live, as after a capture error, the audio is discarded and only the
        // button is reset.
        if (destroyed || !wasRecording) {
            updateRecordUi()
            return
        }
        // An empty capture creates no record; only the status text changes.
        if (pcm.isEmpty()) {
            recordStatus?.text = s(R.string.recorder_nothing)
            updateRecordUi()
            return
        }
        val id = pendingRecordId
        // Audio is stored under the pending id. If the write fails, a banner is shown over the
        // rebuilt list (which would otherwise hide it) and no record or Log session is created.
        val written = SessionAudioStore.appendClip(activity, id, pcm)
        if (!written) {
            showList()
            banner.text = s(R.string.recorder_save_failed)
            banner.visibility = View.VISIBLE
            return
        } else {
            // Uses the larger of the engine's duration in whole seconds and a length derived from
            // the PCM byte count; e.g. 4,900 ms gives 4, and if durationSecOf returns 5 then 5 is
            // stored.
            val rec = RecorderRecord(id, recordingStartedAt, (durationMs / 1000).coerceAtLeast(RecorderLogic.durationSecOf(pcm.size)))
            // The Log session below gets one SYSTEM line describing the clip, with its target
            // language taken from the saved recorder setting at stop time.
            RecorderStore.upsert(activity, rec)
            // Mirror the recording as a Log session.
            val session = SessionRecord(
                id = RecorderLogic.logSessionId(rec.id),
                startedAt = rec.startedAt,
                durationSec = rec.durationSec,
                sourceLang = "auto",
                targetLang = SettingsStore.recorderTarget(activity),
                lines = listOf(
                    SessionLine(
                        clock = ClockFormat.clock(rec.startedAt),
                        original = s(R.string.recorder_log_line, SessionLogic.humanDuration(rec.durationSec)),
                        translation = "",
                        detectedLang = null,
                        state = "SYSTEM",
                    )
                ),
                hasAudio = false,
                "recorder",
            )
            SessionStore.upsert(activity, session)
            // Shown by the showList call below.
            notice = s(R.string.recorder_saved)
        }
        showList()
    }

    // ------------------------------------------------------------------
    // Detail screen: play back, optionally transcribe, or delete.
    // ------------------------------------------------------------------

    private fun showDetail(r: RecorderRecord) {
        // Rebuilds the container for one record; language choices here are saved at once, and
        // startTranscription reads them back from SettingsStore.
        stopPlayback()
        container.removeAllViews()
        container.addView(Ui.ghostButton(activity, palette, s(R.string.recorder_back)).apply {
            setOnClickListener { showList() }
        })
        container.addView(Ui.margins(
            Ui.title(activity, palette, "${ClockFormat.dayLabel(r.startedAt)} \u00b7 ${ClockFormat.clock(r.startedAt)}", 19f),
            activity, top = 14
        ))
        container.addView(Ui.small(activity, palette, SessionLogic.humanDuration(r.durationSec), 13f))

        playButton = Ui.button(activity, palette, s(R.string.log_play_recording)).apply {
            setOnClickListener { togglePlayback(r, this) }
        }
        container.addView(Ui.margins(playButton!!, activity, top = 12))

        // Audio-in language (the language spoken in the recording).
        // Persists to SettingsStore as changed.
        recAudioLang = SettingsStore.recorderAudioLang(activity)
        // Loaded fresh on every build, so the pickers start from the saved values.
        recTarget = SettingsStore.recorderTarget(activity)
        container.addView(Ui.margins(
            Ui.small(activity, palette, s(R.string.recorder_audio_lang), 12f),
            activity, top = 14,
        ))
        val recAudioLangBtn = Ui.ghostButton(activity, palette, "").apply {
            background = Ui.rounded(activity, palette.surfaceAlt, 24)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // Labelled once here and refreshed in each picker callback after a choice.
        refreshAudioLangBtn(recAudioLangBtn)
        recAudioLangBtn.setOnClickListener {
            LangPicker.show(activity, palette, s(R.string.picker_title), withAuto = true, recAudioLang) { code ->
                recAudioLang = PairLogic.normalizeSource(code)
                // Saved immediately, so a transcription started later uses this spoken language.
                SettingsStore.setRecorderAudioLang(activity, recAudioLang)
                refreshAudioLangBtn(recAudioLangBtn)
            }
        }
        container.addView(Ui.margins(recAudioLangBtn, activity, top = 4))

        // Translate-to target language, used by the Transcribe button below.
        container.addView(Ui.margins(
            Ui.small(activity, palette, s(R.string.recorder_translate_to), 12f),
            activity, top = 10,
        ))
        val targetBtn = Ui.ghostButton(activity, palette, "").apply {
            background = Ui.rounded(activity, palette.surfaceAlt, 24)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        refreshRecTargetBtn(targetBtn)
        targetBtn.setOnClickListener {
            LangPicker.show(activity, palette, s(R.string.picker_title), withAuto = false, recTarget) { code ->
                recTarget = PairLogic.normalizeTarget(code)
                // Saved immediately; startTranscription reads this target when a run begins.
                SettingsStore.setRecorderTarget(activity, recTarget)
                refreshRecTargetBtn(targetBtn)
            }
        }
        container.addView(Ui.margins(targetBtn, activity, top = 4))

        val transcribeStatusView = Ui.small(activity, palette, "", 13.5f).also {
            container.addView(Ui.margins(it, activity, top = 10))
        }
        // The record-id tag, together with the parent check in finishTranscription, identifies
        // whether this screen is still on display.
        transcribeStatus = transcribeStatusView.apply { tag = r.id }
        val transcribeBtn = Ui.ghostButton(activity, palette, s(R.string.recorder_transcribe)).apply {
            // Progress text for the whole run goes to the status view captured here.
            setOnClickListener { startTranscription(r, transcribeStatusView) }
        }
        container.addView(Ui.margins(transcribeBtn, activity, top = 4))

        // The transcript section appears only for a non-blank transcript, and the translation
        // section only if that is also non-blank.
        if (r.transcript.isNotBlank()) {
            container.addView(Ui.margins(Ui.title(activity, palette, s(R.string.recorder_transcript), 16f), activity, top = 18))
            container.addView(Ui.margins(Ui.body(activity, palette, r.transcript, 15f), activity, top = 6))
            if (r.translation.isNotBlank()) {
                container.addView(Ui.margins(Ui.title(activity, palette, s(R.string.recorder_translation), 16f), activity, top = 14))
                container.addView(Ui.margins(Ui.body(activity, palette, r.translation, 15f), activity, top = 6))
            }
            // Mention the Log copy right in the UI: every transcribe also
            // writes into the recording's linked Log session.
            container.addView(Ui.margins(
                Ui.small(activity, palette, s(R.string.recorder_also_in_log)),
                activity, top = 10,
            ))
        }

        container.addView(Ui.margins(Ui.ghostButton(activity, palette, s(R.string.recorder_delete)).apply {
            setTextColor(palette.error)
            setOnClickListener {
                // After confirmation, the audio is deleted and then the record; the notice appears
                // only if the record store reports a deletion, and the list is rebuilt either way.
                // The linked Log session is left in place.
                AlertDialog.Builder(activity)
                    .setTitle(s(R.string.recorder_delete_confirm_title))
                    .setMessage(s(R.string.recorder_delete_confirm_body))
                    .setNegativeButton(s(R.string.log_cancel), null)
                    .setPositiveButton(s(R.string.log_delete_confirm_yes)) { _, _ ->
                        stopPlayback()
                        SessionAudioStore.delete(activity, r.id)
                        if (RecorderStore.delete(activity, r.id)) {
                            notice = s(R.string.recorder_deleted)
                        }
                        showList()
                    }
                    .show()
            }
        }, activity, top = 20))
    }

    /** The audio-in button label: the chosen spoken language, or the "auto" label. */
    private fun refreshAudioLangBtn(btn: Button) {
        // "auto" stands for letting the model detect the language and gets its own label.
        btn.text = if (recAudioLang == "auto") s(R.string.pair_auto_any)
        else LanguageCatalog.displayName(recAudioLang)
    }

    /** The translate-to button label: the translation target code. */
    private fun refreshRecTargetBtn(btn: Button) {
        btn.text = LanguageCatalog.displayName(recTarget)
    }

    // ------------------------------------------------------------------
    // Playback via MediaPlayer from a temporary WAV file in the cache dir.
    // ------------------------------------------------------------------

    private fun togglePlayback(r: RecorderRecord, btn: Button) {
        // Tapping the record that is playing stops it; any other tap first stops current playback,
        // so one player exists at a time.
        if (playingId == r.id) {
            stopPlayback()
            return
        }
        stopPlayback()
        // Without WAV data, a banner is shown and no player or temp file is created.
        val wav = SessionAudioStore.loadWav(activity, r.id)
        if (wav == null) {
            banner.text = s(R.string.log_play_failed)
            banner.visibility = View.VISIBLE
            return
        }
        banner.visibility = View.GONE
        try {
            // Fixed cache filename, overwritten on each play and deleted by stopPlayback.
            val tmp = File(activity.cacheDir, "umt_recorder_play.wav").also { it.writeBytes(wav) }
            tempWav = tmp
            val player = MediaPlayer()
            mediaPlayer = player
            player.apply {
                setDataSource(tmp.absolutePath)
                // Completion goes through stopPlayback too, which resets the label and removes the
                // temp file.
                setOnCompletionListener { stopPlayback() }
                setOnErrorListener { _, _, _ ->
                    stopPlayback()
                    banner.text = s(R.string.log_play_failed)
                    banner.visibility = View.VISIBLE
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }
                // Synchronous prepare; exceptions from it or from start() fall to the catch, which
                // clears whatever was already assigned.
                prepare()
                start()
            }
            // Set only after start() succeeds, so a failed attempt leaves no record marked as
            // playing.
            playingId = r.id
            playButton = btn
            btn.text = s(R.string.log_stop_playback)
        } catch (_: Exception) {
            stopPlayback()
            banner.text = s(R.string.log_play_failed)
            banner.visibility = View.VISIBLE
        }
    }

    /**
     * Can be called repeatedly; each step tolerates an absent player, and exceptions are swallowed
     * so teardown always finishes and the label returns to play.
     */
    private fun stopPlayback() {
        try { mediaPlayer?.stop() } catch (_: Exception) {}
        try { mediaPlayer?.release() } catch (_: Exception) {}
        mediaPlayer = null
        tempWav?.let { runCatching { it.delete() } }
        tempWav = null
        playingId = null
        playButton?.text = s(R.string.log_play_recording)
        playButton = null
    }

    // ------------------------------------------------------------------
    // Transcription: chunked pass over the saved audio via Gemini, one
    // chunk at a time so progress shows. Continues in-memory across screen
    // navigation; results persist.
    // ------------------------------------------------------------------

    private fun startTranscription(r: RecorderRecord, statusView: TextView) {
        // One run at a time. Availability is checked first, then the saved PCM is loaded and
        // split; null or empty audio, or no chunks, is reported as unreadable.
        if (transcribing) return
        val availability = BoostCheck.availability(activity)
        if (availability == BoostAvailability.HYBRID_OFF) {
            statusView.text = s(R.string.recorder_transcribe_off)
            statusView.setTextColor(palette.error)
            return
        }
        if (availability == BoostAvailability.NO_KEY) {
            statusView.text = s(R.string.recorder_transcribe_nokey)
            statusView.setTextColor(palette.error)
            return
        }
        val pcm = SessionAudioStore.loadPcm(activity, r.id)
        if (pcm == null || pcm.isEmpty()) {
            statusView.text = s(R.string.recorder_transcribe_unreadable)
            statusView.setTextColor(palette.error)
            return
        }
        transcribeChunks = RecorderLogic.pcmChunks(pcm)
        if (transcribeChunks.isEmpty()) {
            statusView.text = s(R.string.recorder_transcribe_unreadable)
            statusView.setTextColor(palette.error)
            return
        }
        stopPlayback()
        transcribing = true
        transcribeRecord = r
        // Target and source are read from settings once here and held for the whole run.
        transcribeTarget = SettingsStore.recorderTarget(activity)
        val wantSource = SettingsStore.recorderAudioLang(activity)
        transcribeSource = if (wantSource != "auto") wantSource else null
        transcribeIndex = 0
        transcriptParts.clear()
        translationParts.clear()
        transcribeLines.clear()
        // Starts the chain; each later request is issued from the previous one's success callback.
        transcribeNext(statusView)
    }

    private fun transcribeNext(statusView: TextView) {
        // A missing record or a destroyed panel ends the run without saving.
        if (destroyed) { transcribing = false; return }
        val rec = transcribeRecord ?: run { transcribing = false; return }
        // Past the last chunk the run finishes. With 3 chunks the status shows 1/3, 2/3 and 3/3,
        // then finishTranscription runs at index 3.
        if (transcribeIndex >= transcribeChunks.size) {
            finishTranscription(rec, statusView)
            return
        }
        statusView.setTextColor(palette.textSecondary)
        statusView.text = s(R.string.recorder_transcribing, transcribeIndex + 1, transcribeChunks.size)
        // Each chunk is wrapped as its own WAV and sent in a separate request.
        val wav = WavCodec.pcmToWav(transcribeChunks[transcribeIndex])
        // Each chunk covers 20 seconds of audio.
        val chunkStartSec = transcribeIndex * RecorderLogic.MAX_CHUNK_SEC
        GeminiClient.interpret(
            ctx = activity,
            wav = wav,
            manualSource = transcribeSource,
            target = transcribeTarget,
            onSuccess = { result ->
                if (destroyed) return@interpret
                val original = result.original.trim()
                if (original.isNotEmpty()) {
                    // The model's language label is normalized, with LangIdMap as a fallback; null
                    // means no known code.
                    val detectedCode = PairLogic.normalizeCode(result.detected)
                        ?: LangIdMap.fromIdentified(result.detected)
                    // Speech already in the target is kept as its own translation and marked
                    // PASSTHROUGH; otherwise the trimmed translation is used, or the original if
                    // the translation is empty. E.g. target "en" and detected "en" gives a
                    // passthrough.
                    val matchesTarget = detectedCode != null && detectedCode == transcribeTarget
                    val translation = if (matchesTarget) original
                        else result.translation.trim().ifEmpty { original }
                    transcriptParts.add(original)
                    translationParts.add(translation)
                    transcribeLines.add(
                        SessionLine(
                            clock = ClockFormat.clock(rec.startedAt + chunkStartSec * 1000L),
                            original = original,
                            translation = translation,
                            detectedLang = detectedCode,
                            state = if (matchesTarget) "PASSTHROUGH" else "TRANSLATED",
                        )
                    )
                }
                transcribeIndex++
                transcribeNext(statusView)
            },
            onFailure = { error ->
                if (destroyed) return@interpret
                transcribing = false
                statusView.text = s(R.string.recorder_transcribe_failed, error.message)
                statusView.setTextColor(palette.error)
            },
        )
    }

    /**
     * Parts are joined with newlines. A blank result means no chunk produced text, so nothing is
     * saved; otherwise the record is updated and its lines are merged into the Log session.
     */
    private fun finishTranscription(r: RecorderRecord, statusView: TextView) {
        transcribing = false
        val transcript = transcriptParts.joinToString("\n")
        val translation = translationParts.joinToString("\n")
        if (transcript.isBlank()) {
            statusView.text = s(R.string.recorder_transcribe_empty)
            statusView.setTextColor(palette.error)
            return
        }
        val updated = r.copy(transcript = transcript, translation = translation)
        RecorderStore.upsert(activity, updated)
        // Merge into the Log session's existing lines rather than overwriting them.
        val sessionId = RecorderLogic.logSessionId(r.id)
        // If sessions fail to load or the session is absent, the merge starts from no existing
        // lines.
        val existingLines = (SessionStore.load(activity) as? SessionStore.Load.Ok)
            ?.sessions?.find { it.id == sessionId }?.lines ?: emptyList()
        SessionStore.upsert(activity, SessionRecord(
            id = sessionId,
            startedAt = r.startedAt,
            durationSec = r.durationSec,
            sourceLang = "auto",
            targetLang = transcribeTarget,
            lines = SessionLogic.mergeRecorderLines(existingLines, transcribeLines.toList()),
            hasAudio = false,
            "recorder",
        ))
        statusView.text = s(R.string.recorder_transcribe_done)
        statusView.setTextColor(palette.success)
        // The detail is rebuilt only while this recording's screen is shown; after the user has
        // moved on, the result waits on the record.
        if (transcribeStatus?.let { it.parent === container && it.tag == r.id } != true) return
        // The rebuild creates an empty status view, so the done text is set again on the new
        // widget.
        showDetail(updated)
        // showDetail rebuilt the views; update the label on the fresh widget.
        transcribeStatus?.run {
            text = s(R.string.recorder_transcribe_done)
            setTextColor(palette.success)
        }
    }
}
