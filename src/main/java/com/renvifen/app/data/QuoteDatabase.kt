/*
 * Room database holding the quotes table at schema version 2, built once per process through a
 * double-checked singleton and upgraded from version 1 by adding the font column.
 */
package com.renvifen.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [Quote::class], version = 2, exportSchema = true)
abstract class QuoteDatabase : RoomDatabase() {
    abstract fun quoteDao(): QuoteDao

    companion object {
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Rows that existed at version 1 get SANS, which matches the QuoteFont default in
                // Quote.
                db.execSQL("ALTER TABLE quotes ADD COLUMN font TEXT NOT NULL DEFAULT 'SANS'")
            }
        }

        @Volatile
        private var INSTANCE: QuoteDatabase? = null

        fun getInstance(context: Context): QuoteDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    QuoteDatabase::class.java,
                    "renvifen.db",
                ).addMigrations(MIGRATION_1_2).build().also { INSTANCE = it }
            }
    }
}
