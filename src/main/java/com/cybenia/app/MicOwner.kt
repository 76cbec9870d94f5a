package com.cybenia.app

/** The features that can hold the microphone. */
enum class MicOwner { LISTEN, RECORDER }
