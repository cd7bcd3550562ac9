/*
 * Lets the user pick a rotation frequency, background opacity and text color for one home-screen
 * widget, then stores them and closes. The activity reads the widget id from the launching intent
 * and loads that widget's stored values from WidgetPrefs in a coroutine. Only after that does it
 * set the Compose content, so the form starts from the saved values. ConfigScreen keeps an
 * editable copy in Compose state and hands it back through a callback only when the button is
 * pressed, while WidgetPreview redraws from that copy on each change. Saving writes the three
 * values, calls the scheduler and the widget refresh, and only then reports success and finishes.
 */
package com.renvifen.app.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import com.renvifen.app.data.RotationFrequency
import com.renvifen.app.data.WidgetPrefs
import com.renvifen.app.data.WidgetTextColor
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Opened by the home screen when a widget is placed: edits that widget's settings and, on confirm,
 * saves them, schedules its rotation and draws it.
 */
class WidgetConfigActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra yields INVALID_APPWIDGET_ID, which the check below treats as there being
        // no widget to configure.
        val widgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        )
        // Set first, so that leaving without confirming cancels the placement.
        setResult(RESULT_CANCELED, resultFor(widgetId))
        // With no valid id there is nothing to save settings for, so the activity closes with the
        // canceled result already set.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        val prefs = WidgetPrefs(this)
        // The three getters run inside a coroutine tied to the activity lifecycle, and setContent
        // is reached only after all of them return, so the form never shows values other than the
        // stored ones for this widget.
        lifecycleScope.launch {
            val settings = WidgetSettings(
                frequency = prefs.getFrequency(widgetId),
                opacity = prefs.getOpacity(widgetId),
                textColor = prefs.getTextColor(widgetId),
            )
            setContent {
                MaterialTheme {
                    // The lambda captures prefs and widgetId, so ConfigScreen deals only with
                    // settings values and never with storage or ids.
                    ConfigScreen(settings) { confirmed -> save(prefs, widgetId, confirmed) }
                }
            }
        }
    }

    /**
     * The three writes come first, so the scheduling and refresh calls for this widgetId follow
     * the storing of the new values. RESULT_OK replaces the canceled result only after every step
     * completes; if any step throws, that line is never reached.
     */
    private fun save(prefs: WidgetPrefs, widgetId: Int, settings: WidgetSettings) {
        lifecycleScope.launch {
            prefs.setFrequency(widgetId, settings.frequency)
            prefs.setOpacity(widgetId, settings.opacity)
            prefs.setTextColor(widgetId, settings.textColor)
            RotationScheduler.schedule(this@WidgetConfigActivity, widgetId, settings.frequency)
            QuoteWidget.refresh(this@WidgetConfigActivity, widgetId)
            setResult(RESULT_OK, resultFor(widgetId))
            finish()
        }
    }

    /**
     * Both the canceled and the OK result carry the same widget id extra, built fresh on each
     * call.
     */
    private fun resultFor(widgetId: Int) =
        Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
}

@Composable
private fun ConfigScreen(
    settings: WidgetSettings,
    onConfirm: (WidgetSettings) -> Unit,
) {
    // remember holds the starting settings across recompositions. Each control replaces current
    // with a copy that changes one field, which recomposes both the form and the preview.
    var current by remember { mutableStateOf(settings) }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Customize your widget", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(16.dp))

            // Live preview mimicking the home-screen widget. Reflects the
            // current opacity alpha and text color.
            WidgetPreview(current)
            Spacer(Modifier.height(24.dp))

            // Frequency picker.
            Text("Change every…", style = MaterialTheme.typography.titleMedium)
            Column(modifier = Modifier.selectableGroup()) {
                // One row per RotationFrequency entry, in declaration order; selected is true only
                // for the entry equal to current.frequency.
                RotationFrequency.entries.forEach { option ->
                    val selected = current.frequency == option
                    // selectable on the whole row means a tap anywhere on the row picks the
                    // option. Together with selectableGroup above, it presents the rows to
                    // accessibility services as one single-choice group.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = selected,
                                onClick = { current = current.copy(frequency = option) },
                            )
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The button repeats the row's onClick, so a tap landing on the radio
                        // button itself selects the same option.
                        RadioButton(
                            selected = selected,
                            onClick = { current = current.copy(frequency = option) },
                        )
                        Spacer(Modifier.width(12.dp))
                        Text(option.label, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // Opacity slider. The sentence above updates with the value.
            Text(
                if (current.opacity == 0) "Background: hidden (text only)"
                else "Background: ${current.opacity}%",
                style = MaterialTheme.typography.titleMedium,
            )
            // The slider reports floats in 0..100, and roundToInt keeps opacity a whole percent.
            // For example, 42.6 is stored as 43, and 0.4 becomes 0, which switches the label above
            // to the hidden-background wording.
            Slider(
                value = current.opacity.toFloat(),
                onValueChange = { current = current.copy(opacity = it.roundToInt()) },
                valueRange = 0f..100f,
            )

            Spacer(Modifier.height(16.dp))

            // Text color picker.
            Text("Text color", style = MaterialTheme.typography.titleMedium)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Chips sit in a plain Row with no scrolling or wrapping; only the entry equal to
                // current.textColor is marked selected.
                WidgetTextColor.entries.forEach { option ->
                    val selected = current.textColor == option
                    FilterChip(
                        selected = selected,
                        onClick = { current = current.copy(textColor = option) },
                        label = { Text(option.label) },
                    )
                }
            }

            Spacer(Modifier.height(24.dp))

            // Passes the edited copy as it stands at the moment of the tap; moving the controls
            // alone saves nothing.
            Button(
                onClick = { onConfirm(current) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Add Widget")
            }
        }
    }
}

/**
 * Mock preview of the home-screen widget. Updates live as the user tweaks
 * opacity / text color in the config screen. Renders a gradient stand-in
 * for the backdrop plus a translucent widget body.
 */
@Composable
private fun WidgetPreview(settings: WidgetSettings) {
    val colorScheme = MaterialTheme.colorScheme
    // AUTO takes two different colors from the theme, while LIGHT and DARK use one fixed color for
    // both the mark and the quote text.
    val (accentColor, quoteColor) = when (settings.textColor) {
        WidgetTextColor.AUTO -> colorScheme.primary to colorScheme.onSurface
        WidgetTextColor.LIGHT -> Color.White to Color.White
        WidgetTextColor.DARK -> Color(0xFF1B1B1B) to Color(0xFF1B1B1B)
    }

    // The card is drawn over a fixed two-color horizontal gradient, so the chosen text color and
    // opacity are seen against a changing backdrop.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(150.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(
                Brush.horizontalGradient(
                    listOf(
                        Color(0xFF1E2A3A),
                        Color(0xFFE8DCC8),
                    )
                )
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The card spans 75% of the preview width. Its alpha is opacity divided by 100, so opacity
        // 60 gives alpha 0.6 over the gradient.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.75f)
                .clip(RoundedCornerShape(24.dp))
                // At opacity 0 the card background is fully transparent and
                // only the gradient shows behind the text.
                .background(colorScheme.secondaryContainer.copy(alpha = settings.opacity / 100f))
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Opening quotation mark drawn in accentColor, separate from the quote
            // text's quoteColor.
            Text(
                "\u201C",
                color = accentColor,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )
            // Fixed sample text; only its color, from quoteColor, follows the settings.
            Text(
                "Your quote appears here",
                color = quoteColor,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
        }
    }
}
