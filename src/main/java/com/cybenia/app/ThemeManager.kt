package com.cybenia.app

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.View

/** Applies a palette to the app window (background + status/nav bars). */
object ThemeManager {
    /**
     * The window background, status bar and navigation bar all take palette.bg, so the bars blend
     * into the content behind them.
     */
    fun applyWindow(activity: Activity, palette: Palette) {
        activity.window.setBackgroundDrawable(ColorDrawable(palette.bg))
        activity.window.statusBarColor = palette.bg
        activity.window.navigationBarColor = palette.bg
        // Light palettes get dark status/nav bar icons; dark palettes clear all flags.
        activity.window.decorView.systemUiVisibility = if (palette.isDark) {
            // Zero clears every system UI flag on the decor view, not only the two light-bar
            // flags.
            0
        } else {
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
    }
}
