package com.cybenia.app

import android.app.Activity
import android.app.AlertDialog

/** A dialog list of the catalog languages (optionally led by auto-detect), the current one checked. */
object LangPicker {
    fun show(
        activity: Activity,
        palette: Palette,
        title: String,
        withAuto: Boolean,
        current: String,
        onPick: (String) -> Unit,
    ) {
        val codes = (if (withAuto) listOf(AUTO) else emptyList()) + LanguageCatalog.CODES
        val names = codes.map {
            if (it == AUTO) activity.getString(R.string.pair_auto_any) else LanguageCatalog.displayName(it)
        }.toTypedArray()
        val theme = if (palette.isDark) android.R.style.Theme_Material_Dialog_Alert
        else android.R.style.Theme_Material_Light_Dialog_Alert
        AlertDialog.Builder(activity, theme)
            .setTitle(title)
            .setSingleChoiceItems(names, codes.indexOf(current)) { dialog, which ->
                dialog.dismiss()
                onPick(codes[which])
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
