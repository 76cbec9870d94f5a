package com.cybenia.app

/** What [VoiceTester.test] reports. */
enum class VoiceTestOutcome { SPOKE, NO_ACCENT_MATCH, UNAVAILABLE }
