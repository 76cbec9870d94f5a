package com.cybenia.app

/**
 * The font list the Notes handwriting picker offers. Each entry pairs the stored face name with
 * the Android family that previews it. Default is Calibri, the first entry.
 */
object HandwritingFonts {

    data class Font(
        val name: String,  // the stored value (a Windows face name)
        val previewFamily: String,  // the Android-side family that renders it in the picker
    )

    /**
     * Order matters: the first entry becomes DEFAULT, the fallback for any unknown or absent name.
     */
    val FONTS: List<Font> = listOf(
        Font("Calibri", "sans-serif"),
        Font("Arial", "sans-serif"),
        Font("Times New Roman", "serif"),
        Font("Georgia", "serif"),
        Font("Verdana", "sans-serif"),
        Font("Tahoma", "sans-serif"),
        Font("Trebuchet MS", "sans-serif"),
        Font("Courier New", "monospace"),
    )

    /**
     * byName matches names exactly and is case-sensitive.
     */
    val DEFAULT: Font = FONTS.first()

    /** The font for a stored name; unknown or absent falls back to Calibri. */
    fun byName(name: String?): Font = FONTS.firstOrNull { it.name == name } ?: DEFAULT
}
