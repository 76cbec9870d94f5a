/*
 * Builds a static about screen once, at construction: a vertical column with a centered title, a
 * subtitle in the secondary text colour and a centered block of about text, wrapped in a full-size
 * scroll view exposed as root. The panel keeps no state, so its show, hide and destroy hooks do
 * nothing.
 */
package com.cybenia.app

import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.view.ViewGroup

class AboutPanel(private val activity: MainActivity, private val palette: Palette) : Panel {
    override val root: ScrollView

    override fun onShow() {}
    override fun onHide() {}
    override fun onDestroy() {}

    init {
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(activity, 20), Ui.dp(activity, 24), Ui.dp(activity, 20), Ui.dp(activity, 24))
            setBackgroundColor(palette.bg)
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        content.addView(Ui.title(activity, palette, activity.getString(R.string.app_name), 34f).apply { gravity = Gravity.CENTER_HORIZONTAL })
        content.addView(Ui.margins(Ui.body(activity, palette, "Alex Doe Translator", 18f).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setTextColor(palette.textSecondary)
        }, activity, 4))
        // The body joins the about string, a version line and the developer string with newlines
        // into one text block.
        content.addView(Ui.margins(Ui.body(
            activity,
            palette,
            activity.getString(R.string.about_text) + "\nVersion 1.4.4\n" +
                activity.getString(R.string.about_developer),
            15f,
        ).apply { gravity = Gravity.CENTER_HORIZONTAL }, activity, 18))
        root = ScrollView(activity).apply {
            setBackgroundColor(palette.bg)
            // Fill viewport stretches the column to the screen height when the text is short, so
            // the background colour covers the whole panel and not only the wrapped content.
            isFillViewport = true
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            addView(content)
        }
    }
}
