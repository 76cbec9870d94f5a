/*
 * Exercises the Recorder screen through Screen: recording, listing, playback, picking languages
 * and deleting, along with how each one fails. Audio comes from Screen.Mic, so 20 blocks mean at
 * least 2 s of recording. Each test checks both what is shown and what the stores hold afterwards.
 * SessionAudioStore holds the audio, RecorderStore the records and SessionStore the mirrored log.
 */
package com.cybenia.app

import android.app.AlertDialog
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecorderPanelTest {

    @Test
    fun recordingIsSavedListedAndMirroredToTheLog() {
        val screen = Screen()
        val r = screen.record(20)
        assertTrue(screen.has("Recording saved."))
        assertTrue(screen.has(Screen.rowLabel(r)))
        assertTrue(screen.has(SessionLogic.humanDuration(r.durationSec)))
        assertTrue(r.durationSec >= 2)
        // Each 100 ms block is 3200 bytes, so 20 blocks give at least 64,000 bytes.
        assertTrue(SessionAudioStore.loadPcm(screen.activity, r.id)!!.size >= 20 * 3200)
        val log = (SessionStore.load(screen.activity) as SessionStore.Load.Ok).sessions.single()
        // The mirrored log's id is the record id with a log- prefix. It holds only the SYSTEM line
        // until a transcription pass adds more.
        assertEquals("log-${r.id}", log.id)
        assertEquals(listOf("SYSTEM"), log.lines.map { it.state })
        // After stopping, the microphone gate must have no owner.
        assertNull(screen.activity.micGate.owner)
    }

    @Test
    fun aFailedAudioWriteStaysShownOverTheList() {
        val screen = Screen()
        // A plain file in place of the audio folder makes the audio write fail.
        File(screen.activity.filesDir, "audio").writeText("a file where the audio folder goes")
        screen.recordAndStop(20)
        assertTrue(screen.has("The recording could not be saved."))
        // The error stays visible with the list beneath it, and no record is saved.
        assertTrue(screen.has("No recordings yet."))
    }

    @Test
    fun deniedPermissionShowsTheDenial() {
        val screen = Screen()
        // Taps the same start button Screen.recordAndStop uses, without the permission granted.
        // The next call then answers the activity's own request code with a denial.
        screen.tap("\u23FA")
        screen.activity.onRequestPermissionsResult(
            shadowOf(screen.activity).lastRequestedPermission.requestCode,
            arrayOf(android.Manifest.permission.RECORD_AUDIO),
            intArrayOf(PackageManager.PERMISSION_DENIED),
        )
        assertTrue(screen.has("Microphone permission was denied."))
        assertTrue(screen.has("No recordings yet."))
    }

    @Test
    fun playStartsAndStopsAndMissingAudioShowsTheBanner() {
        val screen = Screen()
        val r = screen.record(20)
        screen.tap(Screen.rowLabel(r))
        val wav = File(screen.activity.cacheDir, "umt_recorder_play.wav").absolutePath
        // Playback goes through umt_recorder_play.wav in the cache. ShadowMediaPlayer needs media
        // info for that path, here 2000 ms long, before it can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav), ShadowMediaPlayer.MediaInfo(2000, 0))
        screen.tap("Play")
        assertTrue(screen.has("Stop"))
        screen.tap("Stop")
        assertTrue(screen.has("Play"))
        // Stopping also deletes the temporary wav.
        assertFalse(File(wav).exists())

        // With the audio deleted, Play shows the banner and the button stays Play.
        SessionAudioStore.delete(screen.activity, r.id)
        screen.tap("Play")
        assertTrue(screen.has("This recording could not be played."))
        assertTrue(screen.has("Play"))
    }

    @Test
    fun pickedLanguagesShowAndPersist() {
        val screen = Screen()
        val r = screen.record(20)
        screen.tap(Screen.rowLabel(r))
        screen.tap("Auto-detect")
        // The source list has one item before the LanguageCatalog.CODES entries, hence the +1. The
        // target list below has none.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1 + LanguageCatalog.CODES.indexOf("fr"))
        screen.idle()
        // The target starts as English.
        screen.tap("English")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(LanguageCatalog.CODES.indexOf("de"))
        screen.idle()
        assertTrue(screen.has("French"))
        assertTrue(screen.has("German"))
        assertEquals("fr", SettingsStore.recorderAudioLang(screen.activity))
        assertEquals("de", SettingsStore.recorderTarget(screen.activity))
    }

    @Test
    fun deleteAfterConfirmingRemovesRecordAndAudio() {
        val screen = Screen()
        val r = screen.record(20)
        screen.tap(Screen.rowLabel(r))
        screen.tap("Delete recording")
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        screen.idle()
        assertTrue(screen.has("Recording deleted."))
        assertTrue(screen.has("No recordings yet."))
        assertNull(SessionAudioStore.loadPcm(screen.activity, r.id))
    }
}
