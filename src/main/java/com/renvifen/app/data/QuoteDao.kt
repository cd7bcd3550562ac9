/*
 * Room queries over the quotes table, offered both as live Flows and as one-shot suspend calls.
 */
package com.renvifen.app.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface QuoteDao {
    /**
     * Newest first; id breaks ties between quotes that share a createdAt millisecond.
     */
    @Query("SELECT * FROM quotes ORDER BY createdAt DESC, id DESC")
    fun observeAll(): Flow<List<Quote>>

    @Query("SELECT * FROM quotes ORDER BY createdAt ASC, id ASC")
    fun observeAllOrdered(): Flow<List<Quote>>

    @Query("SELECT * FROM quotes ORDER BY createdAt ASC, id ASC")
    suspend fun getAllOrdered(): List<Quote>

    @Query("SELECT COUNT(*) FROM quotes")
    suspend fun count(): Int

    /**
     * REPLACE overwrites a row with the same id, while a quote with id 0 gets a freshly generated
     * key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(quote: Quote): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(quotes: List<Quote>)

    @Delete
    suspend fun delete(quote: Quote)
}
