package com.renvifen.app.widget

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.glance.GlanceId
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.provideContent
import com.renvifen.app.data.Quote
import com.renvifen.app.data.QuoteRepository
import com.renvifen.app.data.WidgetPrefs
import kotlinx.coroutines.flow.first

/**
 * Glance home-screen widget. Each placed widget reads its own rotation index
 * from [WidgetPrefs], so several widgets can show different quotes.
 */
class QuoteWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        val prefsFlow = WidgetPrefs(context).observe(appWidgetId)
        val quotesFlow = QuoteRepository.getInstance(context).observeRotation()

        // Read the current values up front; they seed collectAsState below.
        val initialPrefs = prefsFlow.first()
        val initialQuotes = quotesFlow.first()

        provideContent {
            // Collecting both flows re-composes the widget whenever this instance's prefs or the
            // rotation change.
            val prefs by prefsFlow.collectAsState(initial = initialPrefs)
            val quotes by quotesFlow.collectAsState(initial = initialQuotes)

            // An empty rotation yields no quote, so the content receives null instead of indexing
            // an empty list.
            val quote: Quote? = if (quotes.isEmpty()) {
                null
            } else {
                // floorMod keeps the stored index in range even past the list end or below zero:
                // index 7 with 5 quotes gives 2, index -1 gives 4.
                val safeIndex = Math.floorMod(prefs.index, quotes.size)
                quotes[safeIndex]
            }

            GlanceTheme {
                QuoteWidgetContent(
                    quote = quote,
                    opacity = prefs.opacity,
                    textColor = prefs.textColor,
                )
            }
        }
    }

    companion object {
        /** Forces every placed instance of the widget to re-compose. */
        suspend fun refreshAll(context: Context) {
            val manager = GlanceAppWidgetManager(context)
            val ids = manager.getGlanceIds(QuoteWidget::class.java)
            ids.forEach { id -> QuoteWidget().update(context, id) }
        }

        /** Forces a single placed instance to re-compose. */
        suspend fun refresh(context: Context, appWidgetId: Int) {
            val manager = GlanceAppWidgetManager(context)
            // If no placed instance has this id, there is nothing to redraw and the call returns.
            val id = manager.getGlanceIds(QuoteWidget::class.java).firstOrNull { gid ->
                manager.getAppWidgetId(gid) == appWidgetId
            } ?: return
            QuoteWidget().update(context, id)
        }
    }
}
