/*
 * Holds a fixed list of color palettes and resolves a theme id to one of them. forId first looks
 * up current ids, then maps legacy ids onto current ones, and finally falls back to DEFAULT_ID, so
 * it always returns a palette. isValidId accepts both current and legacy ids. SettingsStore calls
 * forId both when saving and when loading a theme, so stored ids end up as current ones.
 */
package com.cybenia.app

/**
 * All themes share one structure; only colors differ.
 */
object ThemeCatalog {
    /**
     * Each Palette is built by position: the id, a flag that is true for discreet_dark,
     * midnight_blue and midnight_dark, then ten colors. The 0xFF… literals are too large for Int
     * and so are Long, and toInt() keeps their low 32 bits as a packed ARGB value; for example,
     * 0xFFFFFFFF.toInt() is -1.
     */
    val ALL = listOf(
        Palette(
            "discreet_dark",
            true,
            0xFF0B0E11.toInt(),
            0xFF161B20.toInt(),
            0xFF21282F.toInt(),
            0xFFE9EEF2.toInt(),
            0xFF9DABB8.toInt(),
            0xFF2FBF71.toInt(),
            0xFF04150B.toInt(),
            0xFF2A323A.toInt(),
            0xFFFF8A80.toInt(),
            0xFF7BD88F.toInt(),
        ),
        Palette(
            "white",
            false,
            0xFFF7F9F9.toInt(),
            0xFFFFFFFF.toInt(),
            0xFFE8F1ED.toInt(),
            0xFF17252B.toInt(),
            0xFF5A6B72.toInt(),
            0xFF0E6B5C.toInt(),
            0xFFFFFFFF.toInt(),
            0xFFD8E0DE.toInt(),
            0xFFB3261E.toInt(),
            0xFF1E7A34.toInt(),
        ),
        Palette(
            "midnight_blue",
            true,
            0xFF050A14.toInt(),
            0xFF0A1424.toInt(),
            0xFF12233C.toInt(),
            0xFFE6EEF7.toInt(),
            0xFF93A7C4.toInt(),
            0xFF4FA3FF.toInt(),
            0xFF04101F.toInt(),
            0xFF1C3355.toInt(),
            0xFFFF8A80.toInt(),
            0xFF7BD88F.toInt(),
        ),
        Palette(
            "paper",
            false,
            0xFFF7F1E3.toInt(),
            0xFFFFFDF6.toInt(),
            0xFFF0E7D3.toInt(),
            0xFF2E2A24.toInt(),
            0xFF7A6F5E.toInt(),
            0xFF8C5A2B.toInt(),
            0xFFFFFFFF.toInt(),
            0xFFE2D5BC.toInt(),
            0xFFB3261E.toInt(),
            0xFF4C7A1E.toInt(),
        ),
        Palette(
            "emerald",
            false,
            0xFFF3F8F4.toInt(),
            0xFFFFFFFF.toInt(),
            0xFFDDEEE1.toInt(),
            0xFF132A1B.toInt(),
            0xFF56725F.toInt(),
            0xFF0E7A3E.toInt(),
            0xFFFFFFFF.toInt(),
            0xFFCFE3D4.toInt(),
            0xFFB3261E.toInt(),
            0xFF1E7A34.toInt(),
        ),
        Palette(
            "ocean_blue",
            false,
            0xFFF2F7FB.toInt(),
            0xFFFFFFFF.toInt(),
            0xFFDAEAF6.toInt(),
            0xFF10222E.toInt(),
            0xFF4E6A7A.toInt(),
            0xFF0B6FA4.toInt(),
            0xFFFFFFFF.toInt(),
            0xFFCBDEEC.toInt(),
            0xFFB3261E.toInt(),
            0xFF1E7A34.toInt(),
        ),
        Palette(
            "royal_purple",
            false,
            0xFFF7F4FC.toInt(),
            0xFFFFFFFF.toInt(),
            0xFFE6DCF6.toInt(),
            0xFF221331.toInt(),
            0xFF6A5A80.toInt(),
            0xFF5F2DAD.toInt(),
            0xFFFFFFFF.toInt(),
            0xFFDACEEF.toInt(),
            0xFFB3261E.toInt(),
            0xFF1E7A34.toInt(),
        ),
        Palette(
            "sunset_orange",
            false,
            0xFFFDF5EC.toInt(),
            0xFFFFFFFF.toInt(),
            0xFFFBE2C8.toInt(),
            0xFF2E1C0E.toInt(),
            0xFF7D6350.toInt(),
            0xFFC2570B.toInt(),
            0xFFFFFFFF.toInt(),
            0xFFF0D7BE.toInt(),
            0xFFB3261E.toInt(),
            0xFF1E7A34.toInt(),
        ),
        Palette(
            "midnight_dark",
            true,
            0xFF0A0A10.toInt(),
            0xFF14141D.toInt(),
            0xFF20202C.toInt(),
            0xFFECECF2.toInt(),
            0xFF9A9AB0.toInt(),
            0xFF8E7CFF.toInt(),
            0xFF0B0B12.toInt(),
            0xFF2A2A38.toInt(),
            0xFFFF8A80.toInt(),
            0xFF7BD88F.toInt(),
        ),
    )

    /**
     * DEFAULT_ID must match an id in ALL, because forId's last step calls getValue, which throws
     * NoSuchElementException when the key is missing.
     */
    const val DEFAULT_ID = "white"

    /**
     * This map is built once, when the object is first used; if two palettes shared an id,
     * associateBy would keep the later one.
     */
    private val byId: Map<String, Palette> = ALL.associateBy { it.id }

    /** Previously-saved ids, mapped onto the current ids. */
    private val legacyIds = mapOf(
        "clean_light" to "white",
        "midnight_teal" to "midnight_blue",
        "sandstone" to "paper",
    )

    /**
     * For example, "midnight_teal" misses byId, maps to "midnight_blue" and returns that palette,
     * while null or an unknown id returns the "white" palette. Every legacy target must exist in
     * byId, or that legacy id also falls back to the default.
     */
    fun forId(id: String?): Palette =
        byId[id] ?: legacyIds[id]?.let { byId[it] } ?: byId.getValue(DEFAULT_ID)

    /**
     * A legacy id counts as valid, so for a valid id, forId(id).id can still differ from id.
     */
    fun isValidId(id: String?): Boolean =
        id != null && (byId.containsKey(id) || legacyIds.containsKey(id))
}
