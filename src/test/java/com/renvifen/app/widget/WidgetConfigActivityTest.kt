/*
 * Covers WidgetConfigActivity as a home screen launches it with an APPWIDGET_CONFIGURE intent: the
 * result code it leaves, the choices it saves and the rotation job it schedules. It also covers
 * WidgetPrefs directly, including clamping, fallbacks when stored names are unknown, and clearing
 * one widget without touching another. Prefs are read back through a fresh WidgetPrefs and, where
 * raw keys matter, through the DataStore itself.
 */
package com.renvifen.app.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.work.WorkManager
import com.renvifen.app.AppTest
import com.renvifen.app.data.RotationFrequency
import com.renvifen.app.data.WidgetPrefs
import com.renvifen.app.data.WidgetTextColor
import com.renvifen.app.data.widgetDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class WidgetConfigActivityTest : AppTest() {
    private val prefs get() = WidgetPrefs(app)

    /**
     * setup() runs the activity through create, start and resume, so a missing id can already have
     * finished it.
     */
    private fun configure(intent: Intent) =
        Robolectric.buildActivity(WidgetConfigActivity::class.java, intent).setup().get()

    @Test
    fun addWidgetSavesTheChoicesSchedulesTheRotationAndReturnsOk() {
        val activity = configure(
            Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7),
        )
        // Until "Add Widget" is pressed, the result stays RESULT_CANCELED, which tells the home
        // screen not to keep the widget if the user backs out.
        waitUntil { "Add Widget" in activity.texts() }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)

        activity.click("Hourly")
        // The slider is the only node with SetProgress. 40f must become 40% opacity, confirmed by
        // the label the screen shows.
        activity.nodes().first { SemanticsActions.SetProgress in it.config }
            .config[SemanticsActions.SetProgress].action!!(40f)
        activity.click("White")
        waitUntil { "Background: 40%" in activity.texts() }
        activity.click("Add Widget")
        waitUntil { activity.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result intent must carry the same widget id the home screen passed in.
        assertEquals(7, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        runBlocking {
            assertEquals(RotationFrequency.HOURLY, prefs.getFrequency(7))
            assertEquals(40, prefs.getOpacity(7))
            assertEquals(WidgetTextColor.LIGHT, prefs.getTextColor(7))
        }
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("quote_rotation_7").get()
        // Exactly one job for widget 7 must still be pending or running after the screen finishes.
        assertEquals(1, work.count { !it.state.isFinished })
    }

    @Test
    fun withoutAWidgetIdItFinishesCancelled() {
        // An intent without the id extra must finish the activity at once, cancelled.
        val activity = configure(Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun prefsClampOpacityFallBackOnUnknownNamesAndClearOnlyTheirWidget() = runBlocking {
        // 150 is clamped down to 100 and -5 up to 0 when saved.
        prefs.setOpacity(1, 150)
        prefs.setOpacity(2, -5)
        assertEquals(100, prefs.getOpacity(1))
        assertEquals(0, prefs.getOpacity(2))

        // The raw keys have the form "frequency_" or "textColor_" plus the widget id. Unknown
        // stored names must read back as DAILY and AUTO, the same defaults as widget 3, which has
        // nothing stored.
        app.widgetDataStore.edit {
            it[stringPreferencesKey("frequency_1")] = "YEARLY"
            it[stringPreferencesKey("textColor_1")] = "PINK"
        }
        assertEquals(RotationFrequency.DAILY, prefs.getFrequency(1))
        assertEquals(WidgetTextColor.AUTO, prefs.getTextColor(1))
        assertEquals(RotationFrequency.DAILY, prefs.getFrequency(3))
        assertEquals(WidgetTextColor.AUTO, prefs.getTextColor(3))

        prefs.setFrequency(2, RotationFrequency.WEEKLY)
        prefs.advanceIndex(2)
        // clear removes widget 1's keys only. Widget 2 keeps WEEKLY, its clamped opacity of 0, and
        // the index of 1 from its single advance.
        prefs.clear(1)
        assertEquals(100, prefs.getOpacity(1))
        assertEquals(null, app.widgetDataStore.data.first()[stringPreferencesKey("frequency_1")])
        assertEquals(RotationFrequency.WEEKLY, prefs.getFrequency(2))
        assertEquals(0, prefs.getOpacity(2))
        assertEquals(1, prefs.observe(2).first().index)
    }
}
