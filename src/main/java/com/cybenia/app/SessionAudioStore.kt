package com.cybenia.app

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * Saved session audio: one file per session id under files/audio, holding its PCM clips framed by
 * [AudioFrames]. Playback and upload get it whole as WAV via [WavCodec].
 */
object SessionAudioStore {
    private fun file(ctx: Context, id: String) = File(File(ctx.filesDir, "audio"), "$id.pcmf")

    /** Appends one clip. False when the write fails. */
    fun appendClip(ctx: Context, id: String, pcm: ByteArray): Boolean = try {
        val f = file(ctx, id)
        f.parentFile?.mkdirs()
        FileOutputStream(f, true).use { it.write(AudioFrames.frame(pcm)) }
        true
    } catch (_: Exception) {
        false
    }

    /** All clips joined, or null when the file is missing, unreadable or malformed. */
    fun loadPcm(ctx: Context, id: String): ByteArray? = try {
        val f = file(ctx, id)
        if (!f.exists()) null
        else AudioFrames.unframe(f.readBytes())?.let { clips ->
            ByteArrayOutputStream().apply { clips.forEach { write(it) } }.toByteArray()
        }
    } catch (_: Exception) {
        null
    }

    fun loadWav(ctx: Context, id: String): ByteArray? = loadPcm(ctx, id)?.let(WavCodec::pcmToWav)

    fun delete(ctx: Context, id: String) {
        file(ctx, id).delete()
    }
}
