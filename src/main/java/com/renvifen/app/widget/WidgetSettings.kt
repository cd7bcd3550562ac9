package com.renvifen.app.widget

import com.renvifen.app.data.RotationFrequency
import com.renvifen.app.data.WidgetTextColor

/** One widget's choices, as the configuration screen edits them before they are saved. */
data class WidgetSettings(
    val frequency: RotationFrequency,
    val opacity: Int,
    val textColor: WidgetTextColor,
)
