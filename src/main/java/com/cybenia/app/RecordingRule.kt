package com.cybenia.app

/**
 * Pure mapping from the recorder's pulse colour to its green/red signals.
 *
 * Colours arrive as 0xAARRGGBB ints from [Palette]; the palette's own tokens are reused
 * rather than hard-coded colours.
 */
object RecordingRule {

    /** The face colours from the given palette: [Palette.success] first, [Palette.error] second. */
    fun faceColors(p: Palette): Pair<Int, Int> = p.success to p.error

    /** True when green is the dominant channel of [color]. */
    fun isGreen(color: Int): Boolean {
        // The alpha byte is ignored.
        val r = (color shr 16) and 0xff
        val g = (color shr 8) and 0xff
        val b = color and 0xff
        // The comparison is strict, so ties such as grey or yellow are neither green nor red.
        return g > r && g > b
    }

    /** True when red is the dominant channel of [color]. */
    fun isRed(color: Int): Boolean {
        val r = (color shr 16) and 0xff
        val g = (color shr 8) and 0xff
        val b = color and 0xff
        // A colour can be neither red nor green, for example when blue is dominant.
        return r > g && r > b
    }
}
