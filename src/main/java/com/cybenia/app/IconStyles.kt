package com.cybenia.app

/** The icon style vocabulary. */
object IconStyles {

    const val OUTLINE = "outline"
    const val FILLED = "filled"
    const val DUOTONE = "duotone"

    val ALL: List<String> = listOf(OUTLINE, FILLED, DUOTONE)

    /**
     * forId falls back to this value, so it must stay in ALL.
     */
    const val DEFAULT_ID: String = FILLED

    fun isValidId(id: String?): Boolean = id != null && id in ALL

    /** The given style if known, otherwise [DEFAULT_ID]. */
    fun forId(id: String?): String = if (id != null && id in ALL) id else DEFAULT_ID
}
