/*
 * Robolectric tests of the app's storage layer: encrypted Base64 blobs, store files that cannot be
 * read, per-session audio clips, length-prefixed audio frames and the JSON codecs for recorder and
 * session records. Each test works through the stores' public methods on the Robolectric
 * application's files directory and checks results and file contents afterwards.
 */
package com.cybenia.app

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.util.Base64
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun secureStoreRoundTripsAndRejectsATamperedBlob() {
        val blob = SecureStore.encryptToBase64("héllo \"world\"")!!
        // Encrypting the same text twice must give different blobs, so each call must bring fresh
        // randomness; a deterministic cipher would fail here.
        assertNotEquals(blob, SecureStore.encryptToBase64("héllo \"world\""))
        assertEquals("héllo \"world\"", SecureStore.decryptFromBase64(blob))
        val bytes = Base64.decode(blob, Base64.NO_WRAP)
        // Flipping the lowest bit of the final byte must make decryption return null rather than
        // altered text, so integrity is checked and not just decoding.
        bytes[bytes.size - 1] = (bytes[bytes.size - 1].toInt() xor 1).toByte()
        assertNull(SecureStore.decryptFromBase64(Base64.encodeToString(bytes, Base64.NO_WRAP)))
        // Text that is not Base64 also yields null instead of throwing.
        assertNull(SecureStore.decryptFromBase64("not base64 at all!"))
    }

    @Test
    fun unreadableStoresLoadAsErrorAndAreNeverOverwritten() {
        // The files are filled with content that cannot be decrypted, under the names the two
        // stores read.
        val recorder = File(ctx.filesDir, "recorder.enc").apply { writeText("garbage") }
        val sessions = File(ctx.filesDir, "sessions.enc").apply { writeText("garbage") }
        assertTrue(RecorderStore.load(ctx) is RecorderStore.Load.Error)
        // While the file is unreadable, upsert and delete report false; the readText checks below
        // confirm the garbage bytes survive, so a corrupt store is never replaced by an empty one.
        assertFalse(RecorderStore.upsert(ctx, RecorderRecord("r1", 1L, 2L)))
        assertFalse(RecorderStore.delete(ctx, "r1"))
        assertTrue(SessionStore.load(ctx) is SessionStore.Load.Error)
        assertFalse(SessionStore.upsert(ctx, SessionRecord("s", 1L, 2L, "auto", "en", emptyList())))
        assertEquals("garbage", recorder.readText())
        assertEquals("garbage", sessions.readText())
    }

    @Test
    fun audioStoreJoinsAppendedClips() {
        assertTrue(SessionAudioStore.appendClip(ctx, "a", byteArrayOf(1, 2)))
        assertTrue(SessionAudioStore.appendClip(ctx, "a", byteArrayOf(3, 4, 5, 6)))
        // Clips of 2 and 4 bytes appended to session "a" load back as one 6-byte PCM run, and the
        // WAV is exactly HEADER_BYTES longer than that.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5, 6), SessionAudioStore.loadPcm(ctx, "a"))
        assertEquals(WavCodec.HEADER_BYTES + 6, SessionAudioStore.loadWav(ctx, "a")!!.size)
        SessionAudioStore.delete(ctx, "a")
        assertNull(SessionAudioStore.loadPcm(ctx, "a"))
    }

    @Test
    fun audioFramesRejectMalformedInput() {
        // Each malformed input must give null, not an exception or a partial list.
        assertNull(AudioFrames.unframe(byteArrayOf(0, 0, 1)))
        assertNull(AudioFrames.unframe(byteArrayOf(0, 0, 0, 5, 1, 2)))
        assertNull(AudioFrames.unframe(byteArrayOf(-1, 0, 0, 0)))
        // An empty frame followed by a 2-byte frame must come back as sizes 0 and 2, so
        // zero-length frames are kept, not dropped.
        assertEquals(listOf(0, 2), AudioFrames.unframe(AudioFrames.frame(ByteArray(0)) + AudioFrames.frame(byteArrayOf(7, 8)))!!.map { it.size })
    }

    @Test
    fun jsonCodecsRoundTripAndRejectBadInput() {
        // The quote and newline in the text check that string escaping survives an encode and
        // decode.
        val records = listOf(RecorderRecord("r1", 5L, 3L, "he said \"hi\"\n", "ok"))
        assertEquals(records, RecorderJson.decodeOrNull(RecorderJson.encode(records)))
        val sessions = listOf(
            SessionRecord("log-r1", 5L, 3L, "auto", "fr",
                listOf(SessionLine("1:00 PM", "a\tb", "c", null, "SYSTEM"), SessionLine("1:01 PM", "x", "y", "de", "TRANSLATED")),
                hasAudio = true, engine = "recorder"),
        )
        // The lines mix a null field and a tab, and the record sets hasAudio and engine, so the
        // round trip must carry optional fields too.
        assertEquals(sessions, SessionJson.decodeOrNull(SessionJson.encode(sessions)))
        // A record that lacks its other fields, and an array where an object is expected, must
        // both be rejected as a whole.
        assertNull(RecorderJson.decodeOrNull("""{"recordings":[{"startedAt":1}]}"""))
        assertNull(RecorderJson.decodeOrNull("[1,2]"))
        assertNull(SessionJson.decodeOrNull("""{"sessions":[{"id":"s","startedAt":1,"lines":[{"clock":"x"}]}]}"""))
        // Input cut off mid-string gives null, as does a complete object followed by trailing
        // text.
        assertNull(SessionJson.decodeOrNull("""{"sessions":[""""))
        assertNull(MiniJson.parseOrNull("""{"a":1} trailing"""))
    }
}
