package com.cybenia.app

import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch

/**
 * Settings that the Recorder's transcription needs: the Hybrid (cloud) mode switch and the Gemini
 * API key, which can be saved and tested.
 */
class SettingsPanel(private val activity: MainActivity, private val palette: Palette) : Panel {
    override val root: ScrollView

    override fun onShow() {}
    override fun onHide() {}
    override fun onDestroy() {}

    init {
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(activity, 16), Ui.dp(activity, 14), Ui.dp(activity, 16), Ui.dp(activity, 24))
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        content.addView(Ui.title(activity, palette, activity.getString(R.string.settings_title), 20f))
        content.addView(Ui.margins(Switch(activity).apply {
            text = activity.getString(R.string.settings_hybrid)
            textSize = 15.5f
            setTextColor(palette.text)
            isChecked = SettingsStore.hybridEnabled(activity)
            setOnCheckedChangeListener { _, on -> SettingsStore.setHybridEnabled(activity, on) }
        }, activity, top = 16))

        content.addView(Ui.margins(Ui.small(activity, palette, activity.getString(R.string.settings_api_key), 12f), activity, top = 18))
        val keyField = Ui.margins(EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            isSingleLine = true
            setTextColor(palette.text)
            setHintTextColor(palette.textSecondary)
            hint = activity.getString(R.string.settings_api_key)
        }, activity, top = 4)
        content.addView(keyField)
        val status = Ui.small(activity, palette, "", 13.5f)

        fun say(text: String, color: Int) {
            status.text = text
            status.setTextColor(color)
        }

        val buttons = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        buttons.addView(Ui.button(activity, palette, activity.getString(R.string.settings_save)).apply {
            setOnClickListener {
                val key = keyField.text.toString()
                if (!SecureStore.setApiKey(activity, key)) say(activity.getString(R.string.settings_key_failed, "not saved"), palette.error)
                else say(activity.getString(if (key.isBlank()) R.string.settings_key_removed else R.string.settings_key_saved), palette.success)
            }
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        buttons.addView(Ui.ghostButton(activity, palette, activity.getString(R.string.settings_test)).apply {
            setOnClickListener {
                say(activity.getString(R.string.settings_key_testing), palette.textSecondary)
                GeminiClient.testKey(activity, keyField.text.toString()) { ok, message ->
                    if (ok) say(activity.getString(R.string.settings_key_ok), palette.success)
                    else say(activity.getString(R.string.settings_key_failed, message), palette.error)
                }
            }
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = Ui.dp(activity, 10) })
        content.addView(Ui.margins(buttons, activity, top = 8))
        content.addView(Ui.margins(status, activity, top = 8))

        root = ScrollView(activity).apply {
            setBackgroundColor(palette.bg)
            isFillViewport = true
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            addView(content)
        }
    }
}
