/*
 * Checks that the app opens on an empty Recorder and that the bottom bar switches screens.
 */
package com.cybenia.app

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsOnRecorderAndBarSwitchesToAbout() {
        val screen = Screen()
        assertTrue(screen.has("Recorder"))
        assertTrue(screen.has("No recordings yet."))
        screen.tapIcon(IconCatalog.ABOUT)
        // The About screen shows UMT, and the Recorder title is no longer shown.
        assertTrue(screen.texts().contains("UMT"))
        assertFalse(screen.has("Recorder"))
    }
}
