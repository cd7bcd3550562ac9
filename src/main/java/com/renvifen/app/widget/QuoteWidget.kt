/*
 * Renders a Glance home-screen widget that shows one quote from the repository's rotation, picked
 * by the per-widget index in WidgetPrefs. provideGlance turns that instance's prefs flow and the
 * shared quotes flow into composable state, so a change to either redraws the widget.
 * QuoteWidgetContent then draws the card from the chosen quote, its opacity and its text-color
 * setting. Tapping the card runs NextQuoteAction, which advances the index and calls update. The
 * companion helpers let other code force a redraw of every instance, or of one instance by its app
 * widget id.
 */
package com.renvifen.app.widget

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.LocalContext
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.FontFamily
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.renvifen.app.data.Quote
import com.renvifen.app.data.QuoteRepository
import com.renvifen.app.data.WidgetPrefs
import com.renvifen.app.data.WidgetTextColor
import com.renvifen.app.ui.MainActivity
import kotlinx.coroutines.flow.first

/**
 * Glance home-screen widget. Each placed widget reads its own rotation index
 * from [WidgetPrefs], so several widgets can show different quotes.
 */
class QuoteWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        // Prefs are keyed by the platform app widget id, not the GlanceId, so each placed instance
        // keeps its own index, opacity and color.
        val prefsFlow = WidgetPrefs(context).observe(appWidgetId)
        val quotesFlow = QuoteRepository.getInstance(context).observeRotation()

        // Read the current values up front; they seed collectAsState below.
        val initialPrefs = prefsFlow.first()
        val initialQuotes = quotesFlow.first()

        // Collecting both flows inside provideContent means a new index or an edited quote list
        // recomposes the widget while the session is live.
        provideContent {
            val prefs by prefsFlow.collectAsState(initial = initialPrefs)
            val quotes by quotesFlow.collectAsState(initial = initialQuotes)

            // An empty rotation yields null, which switches the content to the prompt that opens
            // the app.
            val quote: Quote? = if (quotes.isEmpty()) {
                null
            } else {
                // floorMod wraps any stored index into range, including negative ones. With 3
                // quotes, index 7 gives 1 and index -1 gives 2.
                quotes[Math.floorMod(prefs.index, quotes.size)]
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
            // The app widget id is matched against each GlanceId. If no placed instance has that
            // id, the function returns without updating anything.
            val id = manager.getGlanceIds(QuoteWidget::class.java).firstOrNull { gid ->
                manager.getAppWidgetId(gid) == appWidgetId
            } ?: return
            QuoteWidget().update(context, id)
        }
    }
}

/**
 * Builds a context forced into day or night mode, so a theme color can be resolved for both modes.
 */
private fun withNightMode(context: Context, night: Boolean): Context {
    val config = Configuration(context.resources.configuration)
    val uiMode = if (night) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
    // Clears only the night bits and then sets the requested mode, so the other uiMode bits, such
    // as the UI type, stay as they were.
    config.uiMode = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or uiMode
    return context.createConfigurationContext(config)
}

@Composable
internal fun QuoteWidgetContent(quote: Quote?, opacity: Int, textColor: WidgetTextColor) {
    val context = LocalContext.current
    // Resolve the theme's widget background for day and night and apply the chosen opacity.
    val baseBackground = GlanceTheme.colors.widgetBackground
    // Opacity is read as a percentage, so 100 is fully opaque and 40 gives alpha 0.4.
    val alpha = opacity / 100f
    // Both variants get the same alpha, so the chosen opacity holds when the system switches
    // between light and dark.
    val background = ColorProvider(
        day = baseBackground.getColor(withNightMode(context, night = false)).copy(alpha = alpha),
        night = baseBackground.getColor(withNightMode(context, night = true)).copy(alpha = alpha)
    )
    // A fixed text color when the user overrides it; null falls back to the theme's colors.
    val overrideFg = when (textColor) {
        WidgetTextColor.AUTO -> null
        WidgetTextColor.LIGHT -> ColorProvider(Color.White)
        WidgetTextColor.DARK -> ColorProvider(Color(0xFF1B1B1B))
    }

    // The whole card advances to the next quote when tapped, because NextQuoteAction updates the
    // index and redraws this instance.
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(background)
            .cornerRadius(24.dp)
            .padding(16.dp)
            .clickable(actionRunCallback<NextQuoteAction>()),
        contentAlignment = Alignment.Center
    ) {
        if (quote == null) {
            // The prompt has its own clickable that launches MainActivity, so tapping the text
            // opens the app where a quote can be added.
            Text(
                text = "Open RenviFen and add your first quote",
                style = TextStyle(
                    color = overrideFg ?: GlanceTheme.colors.onSurfaceVariant,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                ),
                modifier = GlanceModifier.clickable(actionStartActivity<MainActivity>())
            )
        } else {
            Column(
                modifier = GlanceModifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The decorative opening quote mark uses the primary theme color unless a fixed
                // text color overrides it.
                Text(
                    text = "\u201C",
                    style = TextStyle(
                        color = overrideFg ?: GlanceTheme.colors.primary,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
                Spacer(modifier = GlanceModifier.height(4.dp))
                // quote.font.family is passed to FontFamily by name, so each quote can show in its
                // own font family.
                Text(
                    text = quote.text,
                    style = TextStyle(
                        color = overrideFg ?: GlanceTheme.colors.onSurface,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        fontFamily = FontFamily(quote.font.family)
                    )
                )
            }
        }
    }
}
