package com.cybenia.app

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsOnRecorderAndBarSwitchesToAbout() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        assertTrue(texts(root).contains("Recorder"))
        assertTrue(texts(root).contains("No recordings yet."))

        val tabs = ArrayList<View>()
        root.findViewsWithText(tabs, IconCatalog.ABOUT, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        tabs.single().performClick()
        assertTrue(texts(root).contains("UMT"))
        assertTrue(!texts(root).contains("Recorder"))
    }

    companion object {
        fun texts(v: View): List<String> = when (v) {
            is TextView -> if (v.isShown) listOf(v.text.toString()) else emptyList()
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
