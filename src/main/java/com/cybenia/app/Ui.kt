package com.cybenia.app

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** Small view builders shared by the panels, colored from a [Palette]. */
object Ui {

    fun dp(ctx: Context, n: Int): Int = (n * ctx.resources.displayMetrics.density + 0.5f).toInt()

    private fun text(ctx: Context, color: Int, text: String, sp: Float) = TextView(ctx).apply {
        this.text = text
        textSize = sp
        setTextColor(color)
    }

    fun title(ctx: Context, palette: Palette, text: String, sp: Float): TextView =
        text(ctx, palette.text, text, sp).apply { setTypeface(typeface, Typeface.BOLD) }

    fun body(ctx: Context, palette: Palette, text: String, sp: Float): TextView = text(ctx, palette.text, text, sp)

    fun small(ctx: Context, palette: Palette, text: String, sp: Float = 13f): TextView =
        text(ctx, palette.textSecondary, text, sp)

    /** Gives [view] full width in a vertical LinearLayout with [top] dp above it. */
    fun <T : View> margins(view: T, ctx: Context, top: Int): T = view.apply {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, top) }
    }

    fun oval(color: Int): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
    }

    fun rounded(ctx: Context, color: Int, radiusDp: Int): GradientDrawable = GradientDrawable().apply {
        cornerRadius = dp(ctx, radiusDp).toFloat()
        setColor(color)
    }

    /** The record button's face: green while recording, red when idle, in the palette's colors. */
    fun actionOval(palette: Palette, recording: Boolean): GradientDrawable {
        val (green, red) = RecordingRule.faceColors(palette)
        return oval(if (ActionButtonLogic.face(recording) == ActionButtonLogic.Face.GREEN) green else red)
    }

    fun button(ctx: Context, palette: Palette, text: String): Button = Button(ctx).apply {
        this.text = text
        isAllCaps = false
        setTextColor(palette.onAccent)
        background = rounded(ctx, palette.accent, 24)
    }

    fun ghostButton(ctx: Context, palette: Palette, text: String): Button = Button(ctx).apply {
        this.text = text
        isAllCaps = false
        setTextColor(palette.accent)
        background = rounded(ctx, palette.surface, 24).apply { setStroke(dp(ctx, 1), palette.divider) }
    }
}
