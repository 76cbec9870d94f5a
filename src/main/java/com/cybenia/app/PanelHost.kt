package com.cybenia.app

/** What a panel needs from the activity that hosts it: the microphone and its permission. */
interface PanelHost {
    val micGate: MicGate
    fun hasMicPermission(): Boolean
    fun requestMicPermission(onResult: (Boolean) -> Unit)
    fun stopListenSessionForMic()
}
