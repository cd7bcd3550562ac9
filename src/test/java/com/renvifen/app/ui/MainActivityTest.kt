/*
 * Drives MainActivity under Robolectric against the app's real Room database. Quotes are inserted
 * straight through the DAO before launch, and the screen is operated through its semantics nodes.
 * Each document picker is answered with a file URI in the cache directory, and results are checked
 * both on screen and in the database. The tests also cover QuoteBackup's JSON parsing directly,
 * and a database hand-built in the version-one schema that Room must upgrade.
 */
package com.renvifen.app.ui

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import com.renvifen.app.AppTest
import com.renvifen.app.data.Quote
import com.renvifen.app.data.QuoteBackup
import com.renvifen.app.data.QuoteDatabase
import com.renvifen.app.data.QuoteFont
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    /**
     * A getter rather than a stored value, so every access asks QuoteDatabase for the current
     * instance, which AppTest clears after each test.
     */
    private val dao get() = QuoteDatabase.getInstance(app).quoteDao()

    /**
     * Blocks the test thread until the DAO returns every saved row in its own order.
     */
    private fun saved() = runBlocking { dao.getAllOrdered() }

    /**
     * Rows are inserted before the activity is built, so the screen's first load already contains
     * them. setup() runs the activity through create, start and resume.
     */
    private fun launch(vararg quotes: Quote): MainActivity {
        runBlocking { quotes.forEach { dao.insert(it) } }
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** Presses [button] and answers the document picker that it opens with [uri]. */
    private fun MainActivity.pick(button: String, action: String, uri: Uri) {
        // The click opens a picker through an activity result launcher, which Robolectric records
        // instead of starting anything.
        click(button)
        val started = shadowOf(this).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        // Delivering RESULT_OK with the URI runs the activity's picker callback, which hands the
        // URI to the view model as if the user had chosen that file.
        shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Writes the file only when text is given. With no text the file may not exist, which the
     * import test uses to get an open failure.
     */
    private fun file(name: String, text: String? = null) =
        File(app.cacheDir, name).apply { text?.let(::writeText) }

    @Test
    fun opensWithSavedQuotesNewestFirst() {
        // createdAt 2000 is newer than 1000, so "Newer" must appear above "Older". Waiting for
        // "Older" covers the asynchronous load of both.
        val activity = launch(Quote(text = "Older", createdAt = 1_000), Quote(text = "Newer", createdAt = 2_000))
        waitUntil { "Older" in activity.texts() }
        val texts = activity.texts()
        assertTrue(texts.toString(), texts.indexOf("Newer") < texts.indexOf("Older"))
    }

    @Test
    fun addsAQuoteInTheChosenFontIgnoringBlankTextThenDeletesIt() {
        val activity = launch()
        // The only node that accepts SetText is the quote field. Later SetText calls replace its
        // content rather than append to it.
        val field = activity.nodes().first { SemanticsActions.SetText in it.config }
        fun type(text: String) = field.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        // "   " is blank, so this add saves nothing. The single-row assertion below proves it was
        // ignored.
        type("   ")
        activity.click("Add Quote")
        type("Stay curious")
        // The "Typewriter" chip must map to QuoteFont.MONO for the assertion below to hold.
        activity.click("Typewriter")
        activity.click("Add Quote")
        waitUntil { "Stay curious" in activity.texts() }
        assertEquals(listOf("Stay curious" to QuoteFont.MONO), saved().map { it.text to it.font })

        // Only one quote exists, so the first Delete button belongs to it.
        activity.click("Delete")
        waitUntil { "Stay curious" !in activity.texts() }
        assertEquals(emptyList<Quote>(), saved())
    }

    @Test
    fun exportsEveryQuoteToThePickedFile() {
        val activity = launch(Quote(text = "One", createdAt = 1), Quote(text = "Two", createdAt = 2))
        waitUntil { "Two" in activity.texts() }
        val target = file("backup.json")
        activity.pick("Export", Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(target))
        // Two quotes give "Exported 2 quotes". The file lists them oldest first ("One", "Two"),
        // unlike the screen's newest-first order.
        waitUntil { "Exported 2 quotes" in activity.texts() }
        val exported = JSONObject(target.readText()).getJSONArray("quotes")
        assertEquals(listOf("One", "Two"), List(exported.length()) { exported.getJSONObject(it).getString("text") })

        // A folder can't be opened as a file.
        activity.pick("Export", Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(app.cacheDir))
        waitUntil { "Couldn't save the file" in activity.texts() }
    }

    @Test
    fun importsNewEntriesSkipsPresentOnesAndTellsOfBadFiles() {
        // The backup's "Kept" (with font SANS) and "Also kept" (with no font) match existing texts
        // and count as already there. Only "New" is added, giving "1 quote" in the singular and "2
        // already there".
        val activity = launch(Quote(text = "Kept", createdAt = 1), Quote(text = "Also kept", createdAt = 2))
        val backup = file(
            "in.json",
            """{"quotes": [{"text": "Kept", "font": "SANS"}, {"text": "Also kept"}, {"text": "New", "font": "SERIF"}]}""",
        )
        activity.pick("Import", Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(backup))
        waitUntil { "Imported 1 quote, 2 already there" in activity.texts() }
        assertEquals(listOf("Kept", "Also kept", "New"), saved().map { it.text })

        activity.pick("Import", Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(file("notes.txt", "just some notes")))
        waitUntil { "That file isn't a RenviFen backup" in activity.texts() }
        // A single quote of about a million characters must be refused with the size message.
        val tooLarge = file("big.json", """{"quotes": [{"text": "${"a".repeat(1_000_000)}"}]}""")
        activity.pick("Import", Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(tooLarge))
        waitUntil { "That file is too large to import" in activity.texts() }
        activity.pick("Import", Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(file("missing.json")))
        waitUntil { "Couldn't open the file" in activity.texts() }

        // Once the snackbar is gone the message is cleared, so it is not shown again.
        val viewModel = ViewModelProvider(activity)[LibraryViewModel::class.java]
        // Both conditions are needed: the view model's message has been cleared, and the snackbar
        // text has left the screen.
        waitUntil { viewModel.message.value == null && "Couldn't open the file" !in activity.texts() }
    }

    @Test
    fun backupsSkipBadEntriesAndFillInMissingFields() {
        val before = System.currentTimeMillis()
        // The entries, in order: a bare string, a quote with no text and a blank text are all
        // dropped. " Odd font " is trimmed, its unknown GOTHIC font becomes SANS, and it keeps
        // createdAt 5. "No date" keeps MONO and is stamped with the current time.
        val quotes = QuoteBackup.fromJson(
            """{"quotes": ["text only", {"font": "SERIF"}, {"text": "  "}, {"text": " Odd font ", "font": "GOTHIC", "createdAt": 5},
               {"text": "No date", "font": "MONO"}]}""",
        )
        assertEquals(listOf("Odd font" to QuoteFont.SANS, "No date" to QuoteFont.MONO), quotes.map { it.text to it.font })
        assertEquals(5L, quotes[0].createdAt)
        assertTrue(quotes[1].createdAt >= before)
        // Exporting the parsed list and parsing it again must give back equal quotes, createdAt
        // included.
        assertEquals(QuoteBackup.toJson(quotes).let(QuoteBackup::fromJson), quotes)
        // A top-level array, an object without a quotes key, and text that is not JSON must each
        // fail with IllegalArgumentException.
        for (notABackup in listOf("[]", "{\"app\": \"RenviFen\"}", "not json")) {
            assertTrue(runCatching { QuoteBackup.fromJson(notABackup) }.exceptionOrNull() is IllegalArgumentException)
        }
    }

    @Test
    fun upgradesAVersionOneDatabaseKeepingItsQuotesInSans() {
        // The version-one file is built by hand before anything touches Room; mkdirs is needed
        // because the databases folder may not exist yet.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("renvifen.db").apply { parentFile!!.mkdirs() }, null).use {
            it.execSQL(
                "CREATE TABLE quotes (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, text TEXT NOT NULL, " +
                    "createdAt INTEGER NOT NULL)",
            )
            it.execSQL("INSERT INTO quotes (text, createdAt) VALUES ('From version one', 7)")
            // Setting version stores 1 as the file's user_version, so Room treats the file as
            // version one and upgrades it when saved() first opens it.
            it.version = 1
        }
        // The old row keeps id 1, its text and createdAt 7, and gets SANS in the column that did
        // not exist in version one.
        assertEquals(listOf(Quote(id = 1, text = "From version one", createdAt = 7, font = QuoteFont.SANS)), saved())
    }
}
