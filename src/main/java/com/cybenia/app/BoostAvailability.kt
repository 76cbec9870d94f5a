package com.cybenia.app

/** Whether Premium Boost is usable, and if not, why. */
enum class BoostAvailability { READY, HYBRID_OFF, NO_KEY }
