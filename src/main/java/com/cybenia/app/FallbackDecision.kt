/*
 * FallbackPolicy's verdict: note the failure inline, or fall back.
 */
package com.cybenia.app

enum class FallbackDecision { INLINE_NOTE, FALL_BACK }
