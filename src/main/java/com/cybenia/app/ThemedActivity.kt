package com.cybenia.app

import android.app.Activity
import android.os.Bundle

/**
 * Base Activity for themed screens. Builds once from the saved theme and icon style;
 * recreates itself if either changes. Provides [palette] for building views.
 */
abstract class ThemedActivity : Activity() {

    lateinit var palette: Palette
        private set
    private var builtThemeId: String = ""
    private var builtIconStyleId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        palette = SettingsStore.palette(this)
        // onResume compares the resolved palette id, so a stored legacy id is no change.
        builtThemeId = palette.id
        builtIconStyleId = SettingsStore.iconStyleId(this)
        ThemeManager.applyWindow(this, palette)
    }

    override fun onResume() {
        super.onResume()
        val theme = SettingsStore.palette(this).id
        val style = SettingsStore.iconStyleId(this)
        // A theme or icon style changed on another screen rebuilds this one when the user returns
        // to it.
        if (theme != builtThemeId || style != builtIconStyleId) recreate()
    }
}
