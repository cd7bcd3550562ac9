/*
 * One quote row; id 0 lets Room generate the key, and createdAt defaults to construction time.
 */
package com.renvifen.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "quotes")
data class Quote(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val text: String,
    val createdAt: Long = System.currentTimeMillis(),
    val font: QuoteFont = QuoteFont.SANS,
)
