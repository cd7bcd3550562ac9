package com.renvifen.app.data

/**
 * Widget display state: which quote is showing, the card opacity, and the
 * text colour.
 */
data class WidgetState(
    val index: Int,
    val opacity: Int,
    val textColor: WidgetTextColor,
)
