package com.renvifen.app.data

/**
 * Curated font stacks. Each quote stores its choice by enum name; [family]
 * names a system font family.
 */
enum class QuoteFont(val label: String, val family: String) {
    /**
     * Enum names are stored in the database and backups. Renaming one makes backups fall back to
     * SANS.
     */
    SANS("Classic", "sans-serif"),
    SERIF("Serif", "serif"),
    MONO("Typewriter", "monospace"),
    CURSIVE("Handwritten", "cursive"),
    CASUAL("Casual", "casual"),
    CONDENSED("Condensed", "sans-serif-condensed"),
}
