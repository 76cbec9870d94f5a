package com.cybenia.app

import android.view.View

/** One screen shown inside [MainActivity]; only one panel is shown at a time. */
interface Panel {
    val root: View
    fun onShow()
    fun onHide()
    fun onDestroy()
}
