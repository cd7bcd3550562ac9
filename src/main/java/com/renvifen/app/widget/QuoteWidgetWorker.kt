/*
 * Advances one widget's quote in a single background run: it bumps the widget's stored index and
 * then redraws that widget.
 */
package com.renvifen.app.widget

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.renvifen.app.data.WidgetPrefs

class QuoteWidgetWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val widgetId = inputData.getInt(KEY_WIDGET_ID, -1)
        // -1 means no id was supplied, and the run then fails without touching any preferences.
        if (widgetId == -1) return Result.failure()

        val prefs = WidgetPrefs(applicationContext)
        prefs.advanceIndex(widgetId)
        QuoteWidget.refresh(applicationContext, widgetId)
        return Result.success()
    }

    companion object {
        const val KEY_WIDGET_ID = "widget_id"
    }
}
