/*
 * Rotation intervals in milliseconds; for example, HOURLY is 60 × 60,000 = 3,600,000 ms.
 */
package com.renvifen.app.data

/** How often the quote rotation advances. */
enum class RotationFrequency(val label: String, val intervalMillis: Long) {
    FIFTEEN_MINUTES("Every 15 minutes", 15L * 60_000L),
    HOURLY("Hourly", 60L * 60_000L),
    DAILY("Daily", 24L * 60L * 60_000L),
    WEEKLY("Weekly", 7L * 24L * 60L * 60_000L),
}
