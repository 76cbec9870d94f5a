/*
 * Captures mono 16-bit PCM from the microphone on a background thread into an in-memory buffer,
 * and posts loudness levels, the final PCM or an error to a listener on the main thread. start
 * launches captureLoop, which opens an AudioRecord and appends each read to acc until running goes
 * false. stop clears that flag, waits for the thread and snapshots acc. The volatile running flag
 * and the lock on acc are the state both threads share.
 */
package com.cybenia.app

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream

/**
 * Microphone capture for the Recorder feature. Grabs 16 kHz mono PCM into memory and reports
 * coarse loudness for a live meter. On stop it hands back the raw PCM.
 * Android-specific: needs RECORD_AUDIO granted before [start].
 */
class RecorderEngine(ctx: Context, private val listener: Listener) {

    /**
     * Every callback is posted through handler, so it runs on the main thread and never on the
     * capture thread.
     */
    interface Listener {
        fun onLevel(rms: Double)
        fun onStopped(pcm: ByteArray, durationMs: Long)
        fun onCaptureError(message: String)
    }

    private val appCtx = ctx.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The capture thread writes here while start and stop reset or read it, so every access locks
     * on acc itself.
     */
    private val acc = ByteArrayOutputStream()
    private var record: AudioRecord? = null
    private var thread: Thread? = null
    /**
     * Volatile so the capture loop sees stop or fail clear it; clearing it is the only thing that
     * ends the loop.
     */
    @Volatile private var running = false
    private var startedAtMs = 0L

    val isRunning: Boolean get() = running

    fun start() {
        if (running) return
        // Set before the thread starts so the loop's first check passes, and so a second start
        // call returns early.
        running = true
        synchronized(acc) { acc.reset() }
        startedAtMs = System.currentTimeMillis()
        thread = Thread(::captureLoop, "umt-recorder").also { it.start() }
    }

    fun stop() {
        // Once fail has cleared running, this returns at once, so a failed capture gets no
        // onStopped.
        if (!running) return
        running = false
        // Stopping the AudioRecord makes a blocked read return, so the loop can see running is
        // false without waiting out a full read.
        try { record?.stop() } catch (_: Exception) {}
        val t = thread
        thread = null
        // Skips the join when stop runs on the capture thread itself, which would otherwise wait
        // on itself; the 1500 ms cap bounds how long the caller blocks.
        if (t != null && t !== Thread.currentThread()) {
            try { t.join(1500) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
        }
        val buf: ByteArray
        // Copies under the lock, so the posted array is a snapshot that a later start's reset
        // cannot change.
        synchronized(acc) { buf = acc.toByteArray() }
        val durationMs = System.currentTimeMillis() - startedAtMs
        handler.post { listener.onStopped(buf, durationMs) }
    }

    private fun captureLoop() {
        val minBuf = AudioRecord.getMinBufferSize(
            WavCodec.SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        if (minBuf <= 0) return fail("recorder unsupported")
        // 12800 bytes equals four of the 3200-byte reads below, so the buffer is at least that
        // large.
        val bufSize = maxOf(minBuf, 12800)
        val rec = createRecord(WavCodec.SAMPLE_RATE, bufSize) ?: return fail("recorder unavailable")
        record = rec
        try {
            rec.startRecording()
        } catch (_: Exception) {
            release(rec)
            return fail("recorder start failed")
        }
        if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            release(rec)
            return fail("recorder start failed")
        }
        val pcm = ByteArray(3200) // 100 ms per read
        var levelCounter = 0
        while (running) {
            val n = try { rec.read(pcm, 0, pcm.size) } catch (_: Exception) { -1 }
            // A read that returned because stop was called is dropped rather than reported as an
            // error.
            if (!running) break
            if (n <= 0) { fail("microphone stream stopped"); break }
            synchronized(acc) { acc.write(pcm, 0, n) }
            // With 100 ms reads, every third read is about 300 ms; the level uses only the latest
            // read's n bytes.
            if (++levelCounter >= 3) { // ~every 300 ms
                levelCounter = 0
                val rms = ClipSegmenter.rmsOf(pcm, n)
                handler.post { listener.onLevel(rms) }
            }
        }
        release(rec)
        record = null
    }

    @SuppressLint("MissingPermission")
    private fun createRecord(rate: Int, bufSize: Int): AudioRecord? {
        // Tries VOICE_RECOGNITION first and falls back to MIC; an instance that fails to
        // initialize is released before the next try.
        val sources = intArrayOf(MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.MIC)
        for (src in sources) {
            try {
                val r = AudioRecord(
                    src,
                    rate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufSize,
                )
                if (r.state == AudioRecord.STATE_INITIALIZED) return r
                r.release()
            } catch (_: Exception) {
                // try the next source
            }
        }
        return null
    }

    private fun release(rec: AudioRecord) {
        try { rec.release() } catch (_: Exception) {}
    }

    /**
     * Clearing running ends the loop and makes isRunning false; the message reaches the listener
     * on the main thread.
     */
    private fun fail(message: String) {
        running = false
        handler.post { listener.onCaptureError(message) }
    }
}
