/*
 * Robolectric tests with native graphics: icons are drawn into bitmaps and judged by how many
 * pixels they ink, and MainActivity is driven through pause and resume to check when a saved theme
 * recreates it. Theme state passes through SettingsStore or the raw preference file before the
 * activity resumes.
 */
package com.cybenia.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VisualsTest {

    /**
     * Draws one icon at 48 by 48 in black on white and counts pixels whose alpha is not zero; 0
     * means nothing was drawn.
     */
    private fun inked(iconId: String, style: String): Int {
        val view = IconView(RuntimeEnvironment.getApplication(), iconId, style, Color.BLACK, Color.WHITE)
        // Without this layout the view has zero size and draws nothing.
        view.layout(0, 0, 48, 48)
        val bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return IntArray(48 * 48).also { bitmap.getPixels(it, 0, 48, 0, 0, 48, 48) }.count { Color.alpha(it) != 0 }
    }

    @Test
    fun everyIconDrawsInEveryStyleAndUnknownOnesDrawNothing() {
        for (spec in IconCatalog.allSpecs()) {
            // Each spec is "id/style"; destructuring throws if a spec has no slash.
            val (id, style) = spec.split('/')
            assertTrue(spec, inked(id, style) > 0)
        }
        // The filled form must cover more pixels than the outline form of the same icon.
        assertTrue(inked("about", IconStyles.FILLED) > inked("about", IconStyles.OUTLINE))
        assertEquals(0, inked("nope", IconStyles.FILLED))
    }

    @Test
    fun themeChangeRecreatesTheActivityWithTheNewPalette() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val first = controller.get()
        SettingsStore.setThemeId(first, "midnight_teal")
        // Pausing and resuming is what lets the activity notice the saved theme; the idle then
        // runs the recreation it posts.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        val now = controller.get()
        assertNotSame(first, now)
        // The saved id midnight_teal is expected back as the palette midnight_blue.
        assertEquals("midnight_blue", now.palette.id)
        // The window background colour is compared when it is a ColorDrawable, otherwise the
        // status bar colour.
        assertEquals(now.palette.bg, (now.window.decorView.background as? ColorDrawable)?.color ?: now.window.statusBarColor)
    }

    @Test
    fun aLegacyThemeIdSavedByAnOlderVersionIsNoChange() {
        val app = RuntimeEnvironment.getApplication()
        // Writes the theme id straight into the preference file, bypassing SettingsStore; commit
        // is synchronous, so the value is there before the activity is built.
        app.getSharedPreferences("umt_settings", 0).edit().putString("theme_id", "sandstone").commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val first = controller.get()
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        // The same instance means no recreation took place, and the unknown id leaves the palette
        // at paper.
        assertSame(first, controller.get())
        assertEquals("paper", first.palette.id)
    }
}
