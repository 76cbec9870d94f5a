package com.cybenia.app

/**
 * Kinds of Boost failure, mapped to a [FallbackDecision] by [FallbackPolicy]:
 *  - QUOTA, NETWORK, AUTH → FALL_BACK.
 *  - CLIP → FALL_BACK after the configured number of consecutive clip
 *    failures, otherwise INLINE_NOTE.
 */
enum class FailureKind { QUOTA, NETWORK, AUTH, CLIP }
