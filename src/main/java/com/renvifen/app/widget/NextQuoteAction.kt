package com.renvifen.app.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.action.ActionCallback
import com.renvifen.app.data.WidgetPrefs

/**
 * Glance action that advances the given widget instance to the next quote in
 * rotation, then forces the widget to re-compose.
 */
class NextQuoteAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        // Prefs are keyed by the platform widget id, not the GlanceId.
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(glanceId)
        val prefs = WidgetPrefs(context)
        prefs.advanceIndex(appWidgetId)
        // Runs after the advance so the re-composition reads the new index.
        QuoteWidget().update(context, glanceId)
    }
}
