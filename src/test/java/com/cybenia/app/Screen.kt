package com.cybenia.app

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** Drives MainActivity as a user would: reads what is shown, taps texts and bar icons. */
class Screen {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val root get() = activity.window.decorView

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun texts(): List<String> = texts(root)

    fun has(text: String) = texts().any { it.contains(text) }

    /** Taps the shown view with exactly [text], or the row that holds it. */
    fun tap(text: String) {
        idle()
        var v: View = views(root).filterIsInstance<TextView>().first { it.isShown && it.text.toString() == text }
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        idle()
    }

    fun type(text: String) {
        views(root).filterIsInstance<EditText>().single { it.isShown }.setText(text)
    }

    /** Lets the main thread run until [text] shows (work posted from other threads included). */
    fun waitFor(text: String) = waitUntil { has(text) }

    /** Lets the main thread run until [done] holds. */
    fun waitUntil(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < until) {
            Thread.sleep(10)
            idle()
        }
        check(done()) { "not reached; shown: ${texts()}" }
    }

    fun tapIcon(iconId: String) {
        val found = ArrayList<View>()
        root.findViewsWithText(found, iconId, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        found.single().performClick()
        idle()
    }

    /** Records [blocks] 100 ms blocks of a loud tone through the app's record button; the saved record. */
    fun record(blocks: Int): RecorderRecord {
        recordAndStop(blocks)
        return (RecorderStore.load(activity) as RecorderStore.Load.Ok).records.single()
    }

    fun recordAndStop(blocks: Int) {
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val mic = Mic(blocks)
        ShadowAudioRecord.setSource(mic)
        tap("\u23FA")
        waitUntil { mic.reads >= blocks }
        tap("\u23F9")
    }

    /** A microphone that gives [quick] blocks at once, then one every 20 ms. */
    class Mic(private val quick: Int) : ShadowAudioRecord.AudioRecordSource {
        @Volatile var reads = 0

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            if (reads++ >= quick) Thread.sleep(20)
            for (i in 0 until sizeInBytes / 2) {
                val s = if (i % 2 == 0) 8000 else -8000
                audioData[offsetInBytes + 2 * i] = s.toByte()
                audioData[offsetInBytes + 2 * i + 1] = (s shr 8).toByte()
            }
            return sizeInBytes
        }
    }

    companion object {
        /** The text of [r]'s row in the Recorder list. */
        fun rowLabel(r: RecorderRecord) = "${ClockFormat.dayLabel(r.startedAt)} \u00b7 ${ClockFormat.clock(r.startedAt)}"

        fun views(v: View): List<View> =
            listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

        fun texts(v: View): List<String> =
            views(v).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }
    }
}
