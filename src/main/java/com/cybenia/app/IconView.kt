package com.cybenia.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/** Draws one icon in a given style and colors. Drawn on a 24x24 grid, scaled to the
 *  view's width. */
class IconView(
    context: Context,
    val iconId: String,
    val styleId: String,
    mainColor: Int,
    cutoutColor: Int
) : View(context) {

    /**
     * Held apart from the constructor values so setTint can swap colors; icon and style stay fixed
     * for the view's life.
     */
    private var main = mainColor
    private var cutout = cutoutColor

    /**
     * Only the colors change; invalidate schedules a redraw with them.
     */
    fun setTint(mainColor: Int, cutoutColor: Int) {
        main = mainColor; cutout = cutoutColor
        invalidate()
    }

    /** Color of marks sitting ON top of a solid area.
     *  filled: they show the background, so use the cutout color (this is what makes
     *  a filled icon read as cut-out).  every other style: same color as the rest. */
    private fun onBody(): Int = if (styleId == "filled") cutout else main

    private fun strokePaint(color: Int, strokeW: Float): Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        this.color = color
        this.strokeWidth = strokeW
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    private fun fillPaint(color: Int): Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        this.color = color
    }

    /** "soft" area used by the duotone style: the icon's own color at ~45% opacity. */
    private fun softFillPaint(): Paint = fillPaint((main and 0x00FFFFFF) or 0x73000000)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // One grid unit in pixels, taken from width only: a 48px-wide view gives s = 2, so grid
        // point 12 lands at 24px and a 1.8 stroke is 3.6px. Height is ignored.
        val s = width / 24f
        // Before layout the width is 0; returning ahead of save keeps save and restore balanced.
        if (s <= 0f) return
        canvas.save()
        canvas.scale(s, s)

        // Fill is null for outline and any unknown style, so shapes there get no fill.
        val fill = when (styleId) {
            "filled" -> fillPaint(main)
            "duotone" -> softFillPaint()
            else -> null
        }
        // Stroke is null for filled, so filled shapes have no outline; an unknown style gets
        // neither, and its shapes draw nothing.
        val stroke = when (styleId) {
            "outline" -> strokePaint(main, 1.8f)
            "duotone" -> strokePaint(main, 1.2f)
            else -> null
        }
        // Stroke for the main glyph paths; heavier for "filled" so the glyph reads as solid.
        val glyphStroke = when (styleId) {
            "filled" -> strokePaint(main, 3f)
            "duotone" -> strokePaint(main, 2.2f)
            else -> strokePaint(main, 1.8f)
        }
        // marks that sit on top of a filled area also follow the cutout color
        val bodyStroke = strokePaint(onBody(), 1.5f)

        // An unknown iconId draws nothing.
        when (iconId) {
            "listen" -> {
                // open headphone arc + ear cups
                canvas.drawArc(RectF(5f, 4f, 19f, 17.5f), 180f, 180f, false, glyphStroke)
                // The cups are drawn after the arc so they cover its ends.
                roundRect(fill, stroke, canvas, 3.2f, 12.5f, 7f, 19.5f, 1.6f)
                roundRect(fill, stroke, canvas, 17f, 12.5f, 20.8f, 19.5f, 1.6f)
            }

            "recorder" -> {
                // microphone capsule
                roundRect(fill, stroke, canvas, 10.1f, 3f, 13.9f, 12.8f, 1.95f)
                // open cradle arc under the capsule
                canvas.drawArc(RectF(6.8f, 8f, 17.2f, 18.6f), 0f, 180f, false, glyphStroke)
                // vertical stand + base
                line(canvas, 12f, 18.6f, 12f, 21f, glyphStroke)
                line(canvas, 8.8f, 21f, 15.2f, 21f, glyphStroke)
            }

            "log" -> {
                roundRect(fill, stroke, canvas, 5.5f, 4.2f, 18.5f, 20.5f, 2f)
                // clip on top
                roundRect(fill, stroke, canvas, 9f, 2.8f, 15f, 6.4f, 1.2f)
                // three dot-bullet rows + a line apiece
                for (y in listOf(10.2f, 13.7f, 17.2f)) {
                    // Dots and rules use onBody, so in the filled style they show the cutout color
                    // over the body.
                    circle(canvas, 8.6f, y, 0.95f, fillPaint(onBody()), null)
                    line(canvas, 11f, y, 15.8f, y, bodyStroke)
                }
            }

            "scan" -> {
                // lens tab, drawn before the body so the body covers its lower part
                roundRect(fill, stroke, canvas, 9.2f, 5.6f, 14.8f, 9.2f, 1f)
                // camera body
                roundRect(fill, stroke, canvas, 3f, 8f, 21f, 19.5f, 2.5f)
                // lens ring; the filled style also fills it with the cutout color
                circle(canvas, 12f, 13.8f, 3.2f, if (styleId == "filled") fillPaint(cutout) else null, strokePaint(onBody(), 1.5f))
                // lens highlight + flash dot
                circle(canvas, 12f, 13.8f, 1.15f, fillPaint(main), null)
                circle(canvas, 18.2f, 11f, 0.95f, fillPaint(onBody()), null)
            }

            "about" -> {
                circle(canvas, 12f, 12f, 8.5f, fill, stroke)
                line(canvas, 12f, 10.6f, 12f, 16.4f, bodyStroke)  // stem
                circle(canvas, 12f, 7.6f, 1.25f, fillPaint(onBody()), null)
            }

            "notes" -> {
                roundRect(fill, stroke, canvas, 6.5f, 3.5f, 17.5f, 20.5f, 1.2f)
                line(canvas, 9.3f, 9f, 14.7f, 9f, bodyStroke)
                line(canvas, 9.3f, 12.5f, 14.7f, 12.5f, bodyStroke)
                line(canvas, 9.3f, 16f, 13.5f, 16f, bodyStroke)
            }

            "reply" -> {
                // bubble tail + bubble
                val arrow = Path().apply {
                    // The tail is drawn before the bubble, so the bubble covers the edge they
                    // share.
                    moveTo(7.2f, 15.2f); lineTo(7.2f, 20.8f); lineTo(12.2f, 16.4f); close()
                }
                if (fill != null) canvas.drawPath(arrow, fill)
                if (stroke != null) canvas.drawPath(arrow, stroke)
                roundRect(fill, stroke, canvas, 4f, 4.5f, 20f, 16.5f, 3f)
                // arrow-back glyph on the bubble
                line(canvas, 15.8f, 9f, 10.4f, 9f, bodyStroke)
                line(canvas, 12.8f, 6.4f, 10.4f, 9f, bodyStroke)
                line(canvas, 12.8f, 11.6f, 10.4f, 9f, bodyStroke)
                line(canvas, 13.4f, 13.2f, 16.8f, 13.2f, bodyStroke)
            }

            "settings" -> {
                // 8 teeth around a ring: reads as gear at a glance
                for (i in 0 until 8) {
                    // Each tooth is rotated about the center and then restored, so rotations never
                    // add up; 8 steps of 45 degrees cover 360.
                    canvas.save()
                    canvas.rotate(i * 45f, 12f, 12f)
                    roundRect(fill, stroke, canvas, 10.9f, 2.8f, 13.1f, 6.6f, 0.8f)
                    canvas.restore()
                }
                // The ring is drawn after the teeth so it covers their inner ends.
                circle(canvas, 12f, 12f, 5.8f, fill, stroke)
                // hub: hollow ring for "outline", a cutout-colored dot for every other style
                if (styleId == "outline") {
                    circle(canvas, 12f, 12f, 2.5f, null, stroke)
                } else {
                    circle(canvas, 12f, 12f, 2.5f, fillPaint(cutout), null)
                }
            }
        }
        // Matches the save before scaling, so the canvas is left unscaled after this view draws.
        canvas.restore()
    }

    // --- primitives in 24-grid units, already inside the scaled canvas ---

    private fun roundRect(fill: Paint?, stroke: Paint?, canvas: Canvas,
                          l: Float, t: Float, r: Float, b: Float, rr: Float) {
        val rect = RectF(l, t, r, b)
        // Fill goes first so the stroke sits on top of the edge.
        fill?.let { canvas.drawRoundRect(rect, rr, rr, it) }
        stroke?.let { canvas.drawRoundRect(rect, rr, rr, it) }
    }

    private fun circle(canvas: Canvas, cx: Float, cy: Float, r: Float, fill: Paint?, stroke: Paint?) {
        fill?.let { canvas.drawCircle(cx, cy, r, it) }
        stroke?.let { canvas.drawCircle(cx, cy, r, it) }
    }

    private fun line(canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, paint: Paint) {
        canvas.drawLine(x1, y1, x2, y2, paint)
    }
}
