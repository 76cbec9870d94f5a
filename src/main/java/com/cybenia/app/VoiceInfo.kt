package com.cybenia.app

/** A text-to-speech voice as the engine names it, with its BCP-47 locale tag. */
data class VoiceInfo(val name: String, val localeTag: String)
