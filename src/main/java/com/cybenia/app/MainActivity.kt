package com.cybenia.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * The start screen: one panel at a time above a bar of icons that switches between them. Hosts
 * the microphone gate and the RECORD_AUDIO request for its panels.
 */
class MainActivity : ThemedActivity(), PanelHost {

    override val micGate = MicGate()

    private lateinit var content: FrameLayout
    private val panels = LinkedHashMap<String, Panel>()
    private val tabs = mutableListOf<IconView>()
    private var current: Panel? = null
    private var pendingMic: ((Boolean) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AuthService.ensureInit(this)
        panels[IconCatalog.RECORDER] = RecorderPanel(this, palette, this)
        panels[IconCatalog.SETTINGS] = SettingsPanel(this, palette)
        panels[IconCatalog.ABOUT] = AboutPanel(this, palette)

        content = FrameLayout(this).apply { setBackgroundColor(palette.bg) }
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(palette.surface)
            setPadding(0, Ui.dp(this@MainActivity, 8), 0, Ui.dp(this@MainActivity, 8))
        }
        val style = SettingsStore.iconStyleId(this)
        for (id in panels.keys) {
            val icon = IconView(this, id, style, palette.textSecondary, palette.surface)
            tabs.add(icon)
            bar.addView(FrameLayout(this).apply {
                contentDescription = id
                addView(icon, FrameLayout.LayoutParams(Ui.dp(this@MainActivity, 28), Ui.dp(this@MainActivity, 28), Gravity.CENTER))
                setOnClickListener { show(id) }
            }, LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1f))
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(View(this@MainActivity).apply { setBackgroundColor(palette.divider) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this@MainActivity, 1)))
            addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })
        show(IconCatalog.RECORDER)
    }

    /** Hides the shown panel and shows the one under [iconId], lighting its icon. */
    fun show(iconId: String) {
        val next = panels[iconId] ?: return
        if (next === current) return
        current?.onHide()
        content.removeAllViews()
        content.addView(next.root)
        current = next
        next.onShow()
        for (t in tabs) {
            t.setTint(if (t.iconId == iconId) palette.accent else palette.textSecondary, palette.surface)
        }
    }

    override fun onDestroy() {
        current?.onHide()
        panels.values.forEach { it.onDestroy() }
        super.onDestroy()
    }

    override fun hasMicPermission(): Boolean =
        checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    override fun requestMicPermission(onResult: (Boolean) -> Unit) {
        pendingMic = onResult
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_MIC) return
        val cb = pendingMic ?: return
        pendingMic = null
        cb(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    }

    /** The Listen screen is not part of this app build; its hold on the microphone is let go. */
    override fun stopListenSessionForMic() {
        micGate.release(MicOwner.LISTEN)
    }

    private companion object {
        const val REQ_MIC = 41
    }
}
