/*
 * Holds one shared composable that draws a check mark tinted with the current theme's primary
 * color.
 */
package dev.melvetix.repika.ui.collection

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsCollectionComponentsKt {
    internal val selectedCheckMark: @Composable () -> Unit = {
        Text("\u2713", color = MaterialTheme.colorScheme.primary)
    }
}
