/*
 * Keeps the session view's button labels and its reinforcement banner as single shared composable
 * lambdas, so every caller reuses the same instance. Each object is separate, so changing a label
 * here leaves the same-named label in the study screen unchanged.
 */
package dev.melvetix.repika.ui.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import dev.melvetix.repika.ui.theme.RepikaSpacing

/** Shared labels and banners of the session content. */
internal object ComposableSingletonsSessionContent {
    internal var continueSessionLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Continuar sesión")
    }

    /**
     * Has no receiver, so it fits any plain composable slot; its padding and label typography come
     * from the theme at composition time.
     */
    internal var secondAttemptBanner: @Composable () -> Unit = {
        Text(
            text = "↻ Un segundo intento · Refuerzo",
            modifier = Modifier.padding(RepikaSpacing.md),
            style = MaterialTheme.typography.labelMedium
        )
    }

    internal var continueLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Continuar")
    }

    internal var finishOrAbandonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Terminar o abandonar")
    }

    internal var notRememberedLabel: @Composable RowScope.() -> Unit = {
        Text(text = "No lo recuerdo")
    }
}
