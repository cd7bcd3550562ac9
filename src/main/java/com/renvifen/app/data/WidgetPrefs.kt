package com.renvifen.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * Top-level delegate so only one DataStore exists per process for this file name.
 */
val Context.widgetDataStore: DataStore<Preferences> by preferencesDataStore(name = "widget_prefs")
