package com.cybenia.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Pure time formatting. No Android deps. */
object ClockFormat {
    /** 12-hour clock with AM/PM marker. */
    fun clock(epochMs: Long, tz: TimeZone = TimeZone.getDefault()): String {
        // A fixed Locale.US keeps the AM/PM marker the same on every device. A new formatter per
        // call avoids sharing a SimpleDateFormat across threads.
        val f = SimpleDateFormat("h:mm a", Locale.US)
        f.timeZone = tz
        return f.format(Date(epochMs))
    }

    /** Day label: short weekday, day, short month and year. */
    fun dayLabel(epochMs: Long, tz: TimeZone = TimeZone.getDefault()): String {
        // Locale.US keeps weekday and month names in English whatever the device locale.
        val f = SimpleDateFormat("EEE, d MMM yyyy", Locale.US)
        f.timeZone = tz
        return f.format(Date(epochMs))
    }
}
