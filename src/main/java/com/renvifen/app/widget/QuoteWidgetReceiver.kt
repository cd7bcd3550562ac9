/*
 * Cleans up after quote widgets are removed from the home screen. For each deleted widget id it
 * cancels that id's periodic rotation job and then clears the id's stored preferences in a
 * background coroutine.
 */
package com.renvifen.app.widget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import com.renvifen.app.data.WidgetPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class QuoteWidgetReceiver : GlanceAppWidgetReceiver() {

    override val glanceAppWidget: GlanceAppWidget = QuoteWidget()

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        appWidgetIds.forEach { widgetId ->
            RotationScheduler.cancel(context, widgetId)
            // Clear the stored preferences of the removed widget.
            CoroutineScope(Dispatchers.IO).launch {
                // The coroutine is launched and not awaited, so onDeleted returns before the
                // preferences are cleared.
                WidgetPrefs(context).clear(widgetId)
            }
        }
    }
}
