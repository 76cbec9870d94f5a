package com.cybenia.app

/**
 * Top-level constant, reachable as com.cybenia.app.AUTO with no enclosing object.
 */
const val AUTO = "auto"
