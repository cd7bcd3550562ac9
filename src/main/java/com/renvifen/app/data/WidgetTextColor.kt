/*
 * Text colour choices for the widget, stored by enum name, with AUTO when unset.
 */
package com.renvifen.app.data

enum class WidgetTextColor(val label: String) { AUTO("Auto"), LIGHT("White"), DARK("Black") }
