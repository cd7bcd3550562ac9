package com.renvifen.app.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Quotes serialize to a small, versioned JSON document with an
 * "app": "RenviFen" marker. Parsing is lenient about entries — unknown fonts
 * fall back to the default and individual bad entries are skipped rather than
 * failing the whole file, so a partially mangled backup still yields what it
 * safely can.
 */
internal object QuoteBackup {
    private const val VERSION = 1

    fun toJson(quotes: List<Quote>): String {
        val array = JSONArray()
        quotes.forEach { quote ->
            array.put(
                JSONObject()
                    .put("text", quote.text)
                    .put("font", quote.font.name)
                    .put("createdAt", quote.createdAt),
            )
        }
        return JSONObject()
            .put("app", "RenviFen")
            .put("version", VERSION)
            .put("quotes", array)
            .toString(2)
    }

    /** Throws if [json] has no "quotes" array; skips individual bad entries. */
    fun fromJson(json: String): List<Quote> {
        // Malformed JSON and a missing "quotes" array both become IllegalArgumentException, so
        // callers handle one exception type.
        val array = try {
            JSONObject(json).getJSONArray("quotes")
        } catch (e: JSONException) {
            throw IllegalArgumentException("Not a RenviFen backup", e)
        }
        return buildList {
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                // A missing "text" reads as empty, so entries without text are dropped.
                val text = obj.optString("text").trim()
                if (text.isEmpty()) continue
                // An absent or unknown font name matches no entry and falls back to SANS.
                val font = QuoteFont.entries.find { it.name == obj.optString("font") }
                    ?: QuoteFont.SANS
                // Ids are not exported; id 0 lets Room assign a new one. A missing createdAt
                // becomes the import time.
                add(Quote(text = text, font = font, createdAt = obj.optLong("createdAt", System.currentTimeMillis())))
            }
        }
    }
}
