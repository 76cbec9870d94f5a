package com.cybenia.app

/** A translation direction: [source] is a catalog code or [AUTO], [target] a catalog code. */
data class LangPair(val source: String, val target: String)
