package com.cybenia.app

/** Which avatar the top auth chip renders. */
enum class ChipAvatar { PHOTO, INITIAL, GUEST }
