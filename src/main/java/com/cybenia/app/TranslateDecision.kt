package com.cybenia.app

/** What the translate path should do for a given source/target. */
enum class TranslateDecision { TRANSLATE, PASSTHROUGH }
