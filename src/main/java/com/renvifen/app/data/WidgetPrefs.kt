/*
 * Keeps per-widget settings in one Preferences DataStore, suffixing every key with the widget id
 * so several widgets share one file without colliding. Setters write single keys through edit, and
 * getters read the current snapshot with first(). observe() maps the stored values into a
 * WidgetState, filling absent ones with defaults: index 0, opacity 100 and AUTO colour. Rotation
 * frequency sits outside WidgetState and defaults to DAILY.
 */
package com.renvifen.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The preferencesDataStore delegate gives one DataStore per process for this file name, shared by
 * every WidgetPrefs instance.
 */
val Context.widgetDataStore: DataStore<Preferences> by preferencesDataStore(name = "widget_prefs")

class WidgetPrefs(private val context: Context) {

    // For example, widget 42 stores its frequency under frequency_42.
    private fun frequencyKey(widgetId: Int) = stringPreferencesKey("frequency_$widgetId")
    private fun indexKey(widgetId: Int) = intPreferencesKey("index_$widgetId")
    private fun opacityKey(widgetId: Int) = intPreferencesKey("opacity_$widgetId")
    private fun textColorKey(widgetId: Int) = stringPreferencesKey("textColor_$widgetId")

    suspend fun getFrequency(widgetId: Int): RotationFrequency {
        val name = context.widgetDataStore.data
            .map { it[frequencyKey(widgetId)] }
            .first()
        // An unset or unrecognised stored name falls back to DAILY.
        return RotationFrequency.entries.firstOrNull { it.name == name }
            ?: RotationFrequency.DAILY
    }

    suspend fun setFrequency(widgetId: Int, frequency: RotationFrequency) {
        context.widgetDataStore.edit { it[frequencyKey(widgetId)] = frequency.name }
    }

    suspend fun getOpacity(widgetId: Int): Int =
        observe(widgetId).first().opacity

    suspend fun setOpacity(widgetId: Int, opacity: Int) {
        context.widgetDataStore.edit {
            // Clamped to 0..100, so 150 is stored as 100 and -5 as 0.
            it[opacityKey(widgetId)] = opacity.coerceIn(0, 100)
        }
    }

    suspend fun getTextColor(widgetId: Int): WidgetTextColor =
        observe(widgetId).first().textColor

    suspend fun setTextColor(widgetId: Int, textColor: WidgetTextColor) {
        context.widgetDataStore.edit { it[textColorKey(widgetId)] = textColor.name }
    }

    suspend fun advanceIndex(widgetId: Int) {
        // The read and the increment share one edit transaction, so two concurrent calls raise the
        // index by two.
        context.widgetDataStore.edit { prefs ->
            val current = prefs[indexKey(widgetId)] ?: 0
            prefs[indexKey(widgetId)] = current + 1
        }
    }

    // Any DataStore write re-emits, so distinctUntilChanged suppresses updates caused only by
    // other widgets' keys.
    fun observe(widgetId: Int): Flow<WidgetState> =
        context.widgetDataStore.data.map { prefs ->
            val textColorName = prefs[textColorKey(widgetId)]
            WidgetState(
                index    = prefs[indexKey(widgetId)] ?: 0,
                opacity  = prefs[opacityKey(widgetId)] ?: 100,
                textColor = WidgetTextColor.entries.firstOrNull { it.name == textColorName }
                    ?: WidgetTextColor.AUTO
            )
        }.distinctUntilChanged()

    /** Remove all of this widget's saved state. */
    suspend fun clear(widgetId: Int) {
        // Removes all four keys in one edit, so the widget afterwards reads back as defaults.
        context.widgetDataStore.edit { prefs ->
            prefs.remove(frequencyKey(widgetId))
            prefs.remove(indexKey(widgetId))
            prefs.remove(opacityKey(widgetId))
            prefs.remove(textColorKey(widgetId))
        }
    }
}
