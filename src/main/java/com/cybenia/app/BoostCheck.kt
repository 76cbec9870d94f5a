package com.cybenia.app

import android.content.Context

/** Whether the Premium Boost action is usable right now. */
object BoostCheck {
    /** Needs Hybrid (cloud) Mode ON **and** a saved, non-blank API key. */
    fun availability(ctx: Context): BoostAvailability = when {
        // Hybrid being off is reported before a missing key.
        !SettingsStore.hybridEnabled(ctx) -> BoostAvailability.HYBRID_OFF
        !SecureStore.hasApiKey(ctx) -> BoostAvailability.NO_KEY
        // A stored but blank key is still reported as NO_KEY.
        !SecureStore.apiKey(ctx).isNullOrBlank() -> BoostAvailability.READY
        else -> BoostAvailability.NO_KEY
    }
}
