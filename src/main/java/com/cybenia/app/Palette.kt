package com.cybenia.app

/** One theme's colors, as 0xAARRGGBB ints. [ThemeCatalog] lists them positionally. */
data class Palette(
    val id: String,
    val isDark: Boolean,
    val bg: Int,
    val surface: Int,
    val surfaceAlt: Int,
    val text: Int,
    val textSecondary: Int,
    val accent: Int,
    val onAccent: Int,
    val divider: Int,
    val error: Int,
    val success: Int,
)
