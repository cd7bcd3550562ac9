/*
 * Keeps at most one periodic rotation job per widget id by naming each job after its id, so
 * schedule and cancel reach the same job.
 */
package com.renvifen.app.widget

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.renvifen.app.data.RotationFrequency
import java.util.concurrent.TimeUnit

object RotationScheduler {

    /**
     * For widget 7 this yields quote_rotation_7, and cancel depends on building the identical
     * string.
     */
    private fun workName(widgetId: Int) = "quote_rotation_$widgetId"

    /** Enqueues (or updates) the periodic job that advances this widget's quote. */
    fun schedule(context: Context, widgetId: Int, frequency: RotationFrequency) {
        // WorkManager raises intervals below its 15-minute minimum up to that minimum.
        val request = PeriodicWorkRequestBuilder<QuoteWidgetWorker>(
            frequency.intervalMillis,
            TimeUnit.MILLISECONDS
        )
            .setInputData(
                Data.Builder()
                    .putInt(QuoteWidgetWorker.KEY_WIDGET_ID, widgetId)
                    .build()
            )
            .build()

        // With UPDATE, calling schedule again for the same id changes the existing job instead of
        // adding a second one.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            workName(widgetId),
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    fun cancel(context: Context, widgetId: Int) {
        WorkManager.getInstance(context).cancelUniqueWork(workName(widgetId))
    }
}
