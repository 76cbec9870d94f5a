package com.cybenia.app

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream

/**
 * Microphone capture controller: records 16 kHz mono 16-bit PCM in 100 ms blocks, lets
 * [ClipSegmenter] find speech clips, and hands each clip as one contiguous PCM buffer to the
 * [Listener] on the main thread.
 */
class AudioClipEngine(ctx: Context, private val listener: Listener) {
    private val appCtx = ctx.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private val segmenter = ClipSegmenter()
    private val blocks = mutableListOf<ByteArray>()

    private var thread: Thread? = null
    private var record: AudioRecord? = null
    /**
     * Written by stop() and fail() and read by the capture thread, so it must stay volatile.
     */
    @Volatile private var running = false
    private var wasSpeechActive = false

    fun isRunning() = running

    fun start() {
        if (running) return
        running = true
        blocks.clear()
        wasSpeechActive = false
        thread = Thread(::captureLoop, "umt-clip-capture").also(Thread::start)
    }

    fun stop() {
        // After fail() the loop has ended but the thread is still set, so the open clip is flushed.
        if (!running && thread == null) return
        running = false
        // Unblock `read()` first, then join so release cannot race with capture.
        runCatching { record?.stop() }
        val capture = thread
        thread = null
        // The capture thread is never joined from itself, because that would wait on its own exit.
        if (capture != null && capture !== Thread.currentThread()) {
            try {
                capture.join(1500L)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        // A stop in the middle of speech still sends the open clip if the segmenter accepts it.
        val silenceMsAtFlush = segmenter.trailingSilenceMs
        val tail = segmenter.flush()
        if (tail.kind == ClipEventKind.READY) emitClip(tail.speechMs, silenceMsAtFlush)
        else blocks.clear()                          // not READY: discard the buffered blocks
        postSpeechActivity(false)
    }

    private fun captureLoop() {
        val minSize = AudioRecord.getMinBufferSize(WavCodec.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minSize <= 0) { fail("recorder unsupported"); return }
        // 12800 bytes is 6400 samples, or 400 ms at 16 kHz mono 16-bit.
        val bufferSize = maxOf(minSize, 12800) // >=400 ms headroom vs 100 ms blocks
        val rec = createRecord(bufferSize) ?: run { fail("recorder unavailable"); return }
        record = rec
        try {
            rec.startRecording()
        } catch (_: Exception) {
            release(rec)
            fail("recorder start failed"); return
        }
        // Fail cleanly if the device silently refuses to start recording.
        if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            release(rec)
            fail("recorder start failed"); return
        }
        // 3200 bytes is 1600 samples, one 100 ms block.
        val buf = ByteArray(3200)

        while (running) {
            // A thrown read is treated like a failed read (-1) and ends capture.
            val bytes = try { rec.read(buf, 0, buf.size) } catch (_: Exception) { -1 }
            if (!running) break                    // stop() woke us: don't process/emit a final partial read
            if (bytes <= 0) { fail("microphone stream stopped"); break }
            val blockMs = (bytes / 2) * 1000 / WavCodec.SAMPLE_RATE
            // A read under 32 bytes rounds to 0 ms and is skipped. Example: 30 bytes gives 15
            // samples, and 15 * 1000 / 16000 = 0.
            if (blockMs <= 0) continue
            val rms = ClipSegmenter.rmsOf(buf, bytes)
            val wasOpen = segmenter.clipOpen
            // This must be read before accept(), which updates the count for this block.
            val silenceMsBefore = segmenter.trailingSilenceMs   // silence preceding THIS block
            val event = segmenter.accept(rms, blockMs)
            // Keep every block of an open clip, the block that closes it included.
            if (segmenter.clipOpen || wasOpen) blocks.add(buf.copyOf(bytes))
            postSpeechActivity(segmenter.clipOpen)
            when (event.kind) {
                ClipEventKind.READY -> {
                    // Pass the trailing silence (including this block when it is silent) so
                    // emitClip can trim it.
                    val trailingMs = if (rms < segmenter.silenceThreshold) (silenceMsBefore + blockMs) else 0
                    emitClip(event.speechMs, trailingMs)
                }
                ClipEventKind.DROPPED -> blocks.clear()
                else -> {}
            }
        }
        release(rec)
        record = null
    }

    private fun createRecord(bufferSize: Int): AudioRecord? {
        // VOICE_RECOGNITION first; MIC is the fallback.
        val sources = intArrayOf(MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.MIC)
        for (source in sources) {
            val rec = try {
                AudioRecord(source, WavCodec.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
            } catch (_: Exception) { null } ?: continue
            if (rec.state == AudioRecord.STATE_INITIALIZED) return rec
            runCatching { rec.release() }
        }
        return null
    }

    private fun release(rec: AudioRecord) {
        runCatching { rec.release() }
    }

    /** Joins the buffered blocks into one contiguous clip, dropping trailing blocks beyond 200 ms of silence. */
    private fun emitClip(speechMs: Int, trailingSilenceMs: Int) {
        // Keeps up to 200 ms of trailing silence. Example: 700 ms of silence gives a 500 ms
        // target, dropping five 100 ms blocks.
        val tailTarget = (trailingSilenceMs - 200).coerceAtLeast(0)
        var remainingTrimMs = tailTarget
        var kept = blocks.size
        for (i in blocks.indices.reversed()) {
            // Whole blocks are dropped, so the trim can overshoot its target by part of one block.
            if (remainingTrimMs <= 0) break
            val blockMs = blocks[i].size / 2 * 1000 / WavCodec.SAMPLE_RATE
            remainingTrimMs -= blockMs
            kept--
        }
        val out = ByteArrayOutputStream()
        for (i in 0 until kept) out.write(blocks[i])
        blocks.clear()
        val pcm = out.toByteArray()
        // An all-trimmed or empty buffer sends no clip.
        if (pcm.isEmpty()) return
        handler.post { listener.onClip(pcm, speechMs) }
    }

    private fun postSpeechActivity(active: Boolean) {
        // Only posts on changes, so the listener sees the start and end of speech, not every
        // block.
        if (active == wasSpeechActive) return
        wasSpeechActive = active
        handler.post { listener.onSpeechActivity(active) }
    }

    private fun fail(message: String) {
        // Stops the loop. stop() still has to be called to flush and release.
        running = false
        handler.post { listener.onCaptureError(message) }
    }

    interface Listener {
        /** One speech clip ready to send. */
        fun onClip(pcm: ByteArray, speechMs: Int)
        fun onSpeechActivity(active: Boolean)
        fun onCaptureError(message: String)
    }
}
