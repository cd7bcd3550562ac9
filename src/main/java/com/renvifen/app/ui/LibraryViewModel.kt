/*
 * Lets a screen list, add and delete quotes through a shared repository, and write them to or read
 * them from a JSON file picked by URI. Each action runs in viewModelScope and refreshes every
 * quote widget after the repository changes. File reads and writes run on Dispatchers.IO. Outcomes
 * and failures go into message as text, which the screen clears by calling messageShown.
 */
package com.renvifen.app.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renvifen.app.data.Quote
import com.renvifen.app.data.QuoteFont
import com.renvifen.app.data.QuoteRepository
import com.renvifen.app.widget.QuoteWidget
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Backs the Library screen: list, add, delete, and JSON import/export. */
class LibraryViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = QuoteRepository.getInstance(application)

    /**
     * Stays subscribed for five seconds after the last collector leaves, such as across a
     * rotation, and holds an empty list until the repository first emits.
     */
    val quotes: StateFlow<List<Quote>> = repository.observeQuotes()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** One-shot status messages (e.g. "Imported 3 quotes"). */
    val message = MutableStateFlow<String?>(null)

    fun addQuote(text: String, font: QuoteFont) {
        viewModelScope.launch {
            repository.addQuote(text, font)
            // The widgets refresh only after the repository write returns, so they draw the
            // updated list.
            QuoteWidget.refreshAll(getApplication())
        }
    }

    fun deleteQuote(quote: Quote) {
        viewModelScope.launch {
            repository.deleteQuote(quote)
            QuoteWidget.refreshAll(getApplication())
        }
    }

    fun exportTo(uri: Uri) {
        viewModelScope.launch {
            try {
                val json = repository.exportJson()
                withContext(Dispatchers.IO) {
                    // Mode "wt" truncates the file, so a shorter export leaves no old bytes
                    // behind. If the stream is null, !! throws, and the catch below turns that
                    // into a message.
                    resolver.openOutputStream(uri, "wt")!!.use {
                        it.write(json.toByteArray(Charsets.UTF_8))
                    }
                }
                val count = quotes.value.size
                message.value = "Exported $count ${if (count == 1) "quote" else "quotes"}"
            } catch (e: Exception) {
                message.value = "Couldn't save the file"
            }
        }
    }

    fun importFrom(uri: Uri) {
        viewModelScope.launch {
            try {
                val json = withContext(Dispatchers.IO) {
                    resolver.openInputStream(uri)!!.use {
                        // Asking for one byte past the limit lets a file of exactly 1,000,000
                        // bytes through, while any larger file shows up as too big.
                        val bytes = it.readNBytesCompat(1_000_001)
                        // Null tells a file over the limit apart from one that isn't a backup.
                        if (bytes.size > 1_000_000) null else bytes.toString(Charsets.UTF_8)
                    }
                }
                if (json == null) {
                    message.value = "That file is too large to import"
                    return@launch
                }
                val result = repository.importJson(json)
                QuoteWidget.refreshAll(getApplication())
                message.value = buildString {
                    append("Imported ${result.added} ${if (result.added == 1) "quote" else "quotes"}")
                    if (result.skipped > 0) append(", ${result.skipped} already there")
                }
            } catch (e: IllegalArgumentException) {
                message.value = "That file isn't a RenviFen backup"
            } catch (e: Exception) {
                message.value = "Couldn't open the file"
            }
        }
    }

    /**
     * Setting null lets the same text be shown again later, because a StateFlow ignores a value
     * equal to its current one.
     */
    fun messageShown() { message.value = null }

    private val resolver get() = getApplication<Application>().contentResolver
}

// Reads the stream into memory, stopping once at least max bytes have been collected.
private fun InputStream.readNBytesCompat(max: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buf = ByteArray(DEFAULT_BUFFER_SIZE)
    var total = 0
    var read = read(buf)
    // Stops at end of stream or once total reaches max. The last chunk can overshoot by up to one
    // buffer: with 8,192-byte reads and max 1,000,001, the loop ends at 1,003,520 bytes.
    while (read > 0 && total < max) {
        out.write(buf, 0, read)
        total += read
        read = read(buf)
    }
    return out.toByteArray()
}
