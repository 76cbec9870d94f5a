package com.cybenia.app

/**
 * The face depends on the active flag alone.
 */
object ActionButtonLogic {
    /** The button's face is its logical state: active -> green, otherwise red. */
    fun face(active: Boolean): Face =
        if (active) Face.GREEN else Face.RED

    enum class Face { GREEN, RED }
}
