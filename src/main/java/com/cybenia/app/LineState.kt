package com.cybenia.app

/** A feed line's state; its name is what [SessionLine.state] stores. */
enum class LineState { TRANSLATING, TRANSLATED, PASSTHROUGH, SYSTEM }
