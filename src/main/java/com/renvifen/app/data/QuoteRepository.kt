package com.renvifen.app.data

import android.content.Context
import kotlinx.coroutines.flow.Flow

class QuoteRepository(context: Context) {
    private val dao = QuoteDatabase.getInstance(context).quoteDao()

    /** Newest first, for the management list. */
    fun observeQuotes(): Flow<List<Quote>> = dao.observeAll()

    /** Oldest first, for deterministic round-robin rotation. */
    fun observeRotation(): Flow<List<Quote>> = dao.observeAllOrdered()

    suspend fun addQuote(text: String, font: QuoteFont) {
        val trimmed = text.trim()
        // Blank or whitespace-only input is ignored without error.
        if (trimmed.isNotEmpty()) dao.insert(Quote(text = trimmed, font = font))
    }

    suspend fun deleteQuote(quote: Quote) = dao.delete(quote)

    suspend fun quoteCount(): Int = dao.count()

    /** Pretty-printed JSON snapshot of every quote, oldest first. */
    suspend fun exportJson(): String = QuoteBackup.toJson(dao.getAllOrdered())

    /**
     * Merges a backup into the collection. Entries already present (same text
     * AND same font) are skipped so re-importing a file is idempotent.
     */
    suspend fun importJson(json: String): ImportResult {
        val incoming = QuoteBackup.fromJson(json)
        // Duplicates are keyed on (text, font) only; createdAt does not matter.
        val existing = dao.getAllOrdered().map { it.text to it.font }.toMutableSet()
        // add() returns false for pairs already seen, so duplicates inside the same file are
        // skipped too.
        val fresh = incoming.filter { existing.add(it.text to it.font) }
        dao.insertAll(fresh)
        // Example: a file with 5 entries, 2 already present, gives added 3 and skipped 2.
        return ImportResult(added = fresh.size, skipped = incoming.size - fresh.size)
    }

    data class ImportResult(val added: Int, val skipped: Int)

    companion object {
        @Volatile
        private var INSTANCE: QuoteRepository? = null

        fun getInstance(context: Context): QuoteRepository =
            INSTANCE ?: synchronized(this) {
                // Holding the application context keeps the singleton from retaining an Activity.
                INSTANCE ?: QuoteRepository(context.applicationContext).also { INSTANCE = it }
            }
    }
}
