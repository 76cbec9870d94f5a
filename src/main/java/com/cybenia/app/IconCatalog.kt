package com.cybenia.app

/**
 * The activity icon catalog: 8 glyph IDs crossed with [IconStyles.ALL]'s styles give the stencil
 * specs, each written as "id/style".
 */
object IconCatalog {
    const val LISTEN = "listen"
    const val REPLY = "reply"
    const val SCAN = "scan"
    const val NOTES = "notes"
    const val RECORDER = "recorder"
    const val LOG = "log"
    const val SETTINGS = "settings"
    const val ABOUT = "about"

    /**
     * A constant not listed here makes spec return null. This order also sets the order of
     * allSpecs, which has 8 × 3 = 24 entries.
     */
    val IDS: List<String> = listOf(LISTEN, REPLY, SCAN, NOTES, RECORDER, LOG, SETTINGS, ABOUT)

    /** The fully-qualified stencil spec for (id, style), or null if either is invalid. */
    fun spec(iconId: String?, styleId: String?): String? {
        if (iconId == null || iconId !in IDS || !IconStyles.isValidId(styleId)) return null
        // For example, ("listen", "filled") gives "listen/filled".
        return "$iconId/$styleId"
    }

    /** Every spec: each icon ID in each style, in ID order. */
    fun allSpecs(): List<String> = IDS.flatMap { id -> IconStyles.ALL.map { style -> spec(id, style)!! } }
}
