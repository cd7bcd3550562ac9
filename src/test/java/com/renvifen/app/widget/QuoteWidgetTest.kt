/*
 * Exercises QuoteWidgetReceiver widgets under Robolectric. Quotes are stored through the DAO,
 * widgets are bound in the shadow AppWidgetManager, and update broadcasts make the receiver draw
 * them. The tests then search the drawn view tree for text views, text colour, font spans and
 * background alpha. The rotation is tested three ways: through per-widget prefs, through taps, and
 * through the WorkManager job that RotationScheduler registers under "quote_rotation_" plus the
 * widget id. Deleting a widget must cancel that job and reset its prefs.
 */
package com.renvifen.app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Spanned
import android.text.style.TypefaceSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.renvifen.app.AppTest
import com.renvifen.app.data.Quote
import com.renvifen.app.data.QuoteDatabase
import com.renvifen.app.data.QuoteFont
import com.renvifen.app.data.RotationFrequency
import com.renvifen.app.data.WidgetPrefs
import com.renvifen.app.data.WidgetTextColor
import com.renvifen.app.ui.LibraryViewModel
import com.renvifen.app.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class QuoteWidgetTest : AppTest() {
    /**
     * The shadow keeps each bound widget's provider info and the view built from its latest
     * RemoteViews.
     */
    private val manager get() = shadowOf(AppWidgetManager.getInstance(app))
    private val prefs get() = WidgetPrefs(app)

    /**
     * Quote i gets createdAt i and font entries[i], so this helper can store at most as many
     * quotes as QuoteFont has entries.
     */
    private fun save(vararg texts: String) = runBlocking {
        // Oldest first, each in the next font.
        texts.forEachIndexed { i, text ->
            QuoteDatabase.getInstance(app).quoteDao()
                .insert(Quote(text = text, createdAt = i.toLong(), font = QuoteFont.entries[i]))
        }
    }

    /** Binds a widget of QuoteWidgetReceiver as the home screen does; its view appears with its first drawing. */
    private fun place(id: Int): Int {
        // Only the provider component is set, so updates for this id are routed to
        // QuoteWidgetReceiver.
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(app, QuoteWidgetReceiver::class.java) }
        manager.addBoundWidget(id, info)
        return id
    }

    /**
     * An explicit broadcast to the receiver, carrying the given ids as the standard array extra.
     */
    private fun update(vararg ids: Int) = app.sendBroadcast(
        Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, QuoteWidgetReceiver::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids),
    )

    /**
     * Flattens the tree depth-first with the view itself first, so firstNotNullOf finds the
     * outermost match.
     */
    private fun View.views(): List<View> = listOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.views() }.orEmpty())

    /** Taps [this] view as a finger would: the nearest view that handles clicks gets it. */
    private fun View.tap() {
        // Climbs parent by parent until it reaches a view with a click listener, since RemoteViews
        // click handlers may sit on a container rather than on the text.
        if (hasOnClickListeners()) performClick() else (parent as View).tap()
    }

    /** The widget's text views; none before its first drawing. */
    private fun textViews(id: Int) = manager.getViewFor(id)?.views().orEmpty().filterIsInstance<TextView>()

    private fun shown(id: Int) = textViews(id).map { it.text.toString() }

    /**
     * first throws if the text is not there, so callers wait for it with shown before calling
     * this.
     */
    private fun textView(id: Int, text: String) = textViews(id).first { it.text.toString() == text }

    @Test
    fun eachWidgetShowsItsQuoteOfTheRotationInItsFontOpacityAndTextColour() {
        save("First", "Second", "Third")
        // place returns the id it was given, so the pair holds 11 and 12.
        val (one, two) = place(11) to place(12)
        runBlocking {
            // Index 4 of three quotes wraps round to the second.
            repeat(4) { prefs.advanceIndex(two) }
            prefs.setTextColor(two, WidgetTextColor.LIGHT)
            prefs.setOpacity(two, 50)
        }
        update(one, two)
        waitUntil { "First" in shown(one) && "Second" in shown(two) }
        val quote = textView(two, "Second")
        // LIGHT must be drawn as pure white text.
        assertEquals(Color.WHITE, quote.currentTextColor)
        // "Second" was saved with entries[1], and the assertion expects that to be SERIF. The font
        // reaches the widget as a TypefaceSpan on the text, not as a view property.
        assertEquals(QuoteFont.SERIF.family, (quote.text as Spanned).getSpans(0, 1, TypefaceSpan::class.java)[0].family)
        val card = manager.getViewFor(two).views().firstNotNullOf { it.background as? ColorDrawable }
        // Opacity 50 is 127.5 out of 255. The check passes only if the alpha is rounded to 128
        // (128*100/255 = 50), because 127 would give 49.
        assertEquals(50, Color.alpha(card.color) * 100 / 255)
    }

    @Test
    fun withNoQuotesItPromptsAndOpensTheLibraryThenShowsAnAddedQuote() {
        val id = place(21)
        update(id)
        val prompt = "Open RenviFen and add your first quote"
        waitUntil { prompt in shown(id) }
        // The prompt must open MainActivity when tapped, checked through the next activity the app
        // started.
        textView(id, prompt).tap()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // No update broadcast is sent here, so adding a quote through the view model must itself
        // bring the widget to show it.
        LibraryViewModel(app).addQuote("Fresh", QuoteFont.SERIF)
        waitUntil { "Fresh" in shown(id) }
    }

    @Test
    fun aTapMovesToTheNextQuote() {
        // "First" has createdAt 0, so it is shown first, and one tap moves the widget to "Second".
        save("First", "Second")
        val id = place(31)
        update(id)
        waitUntil { "First" in shown(id) }
        textView(id, "First").tap()
        waitUntil { "Second" in shown(id) }
    }

    @Test
    fun theTimedJobAdvancesItsWidgetAndNeedsAnId() {
        // Must run before anything asks for WorkManager. The synchronous executor runs work on the
        // calling thread, so the job's effect can be awaited like the other updates.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        save("First", "Second", "Third")
        val id = place(41)
        update(id)
        waitUntil { "First" in shown(id) }
        // A periodic job's first run comes as soon as it is scheduled.
        RotationScheduler.schedule(app, id, RotationFrequency.HOURLY)
        waitUntil { "Second" in shown(id) }
        // Unique work per widget means exactly one entry exists for this name.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("quote_rotation_$id").get().single()
        // Marking the period as elapsed makes the test driver run the job again, which should
        // advance to "Third".
        WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(work.id)
        waitUntil { "Third" in shown(id) }

        // Built with no input data, so the worker has no widget id and must return failure.
        val orphan = TestListenableWorkerBuilder<QuoteWidgetWorker>(app).build()
        assertEquals(ListenableWorker.Result.failure(), runBlocking { orphan.doWork() })
    }

    @Test
    fun removingAWidgetCancelsItsJobAndClearsItsSettings() {
        // Opacity 30 is set so that a later reading of 100, the default, shows the setting was
        // removed.
        val id = place(51)
        runBlocking { prefs.setOpacity(id, 30) }
        RotationScheduler.schedule(app, id, RotationFrequency.DAILY)
        app.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, QuoteWidgetReceiver::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id),
        )
        val workManager = WorkManager.getInstance(app)
        // Cancelled work counts as finished, so this waits for both the pref reset and the job's
        // cancellation.
        waitUntil {
            runBlocking { prefs.getOpacity(id) } == 100 &&
                workManager.getWorkInfosForUniqueWork("quote_rotation_$id").get().all { it.state.isFinished }
        }
    }
}
