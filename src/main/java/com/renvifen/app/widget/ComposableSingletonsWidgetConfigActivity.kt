package com.renvifen.app.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared content lambda for the configuration screen's Save button. */
@Suppress("unused")
internal object ComposableSingletonsWidgetConfigActivity {
    /**
     * Kept in an object so every use shares one lambda instance; it renders only the Save label.
     */
    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text(
          text = "Save",
        )
    }
}
