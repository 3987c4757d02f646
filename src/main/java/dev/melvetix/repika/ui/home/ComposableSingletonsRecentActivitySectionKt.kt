/*
 * Holds the recent activity section's retry label as one shared RowScope lambda, created once.
 */
@file:Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")

package dev.melvetix.repika.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsRecentActivitySectionKt {
    /**
     * The label is fixed Spanish text, not a string resource.
     */
    internal val retryActivityLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Reintentar actividad",
        )
    }
}
