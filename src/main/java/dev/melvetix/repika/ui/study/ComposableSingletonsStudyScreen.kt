/*
 * Gathers the study screen's button labels and close-session dialog texts as shared composable
 * lambdas. Row-scoped ones fit button content, while ones without a receiver fit plain slots such
 * as a dialog's title and text. Each is a var, so reassigning one changes it for every later
 * composition that reads it.
 */
package dev.melvetix.repika.ui.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared labels and dialog texts of the study screen. */
internal object ComposableSingletonsStudyScreen {
    /**
     * Emits nothing, so a caller can fill a required slot without drawing anything;
     * emptyTrailingContent below works the same way.
     */
    internal var emptyContent: @Composable () -> Unit = {}

    internal var emptyTrailingContent: @Composable () -> Unit = {}

    internal var retryLoadReviewsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Reintentar lectura de repasos")
    }

    internal var continueSessionLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Continuar sesión")
    }

    internal var finishOrAbandonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Terminar o abandonar")
    }

    internal var reviewDeckLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Repasar este mazo")
    }

    internal var practiceDeckLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Practicar este mazo")
    }

    internal var closeSessionDialogTitle: @Composable () -> Unit = {
        Text(text = "¿Cómo quieres cerrar la sesión?")
    }

    /**
     * Explains the choice behind the finish and abandon labels that follow: both end the session,
     * and only finishing leads to the partial summary.
     */
    internal var closeSessionDialogText: @Composable () -> Unit = {
        Text(text = "Finalizar muestra el resumen parcial. Abandonar descarta los intentos pendientes. En ambos casos se conservan las respuestas y los cambios de programación ya guardados.")
    }

    internal var finishAndShowSummaryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Finalizar y ver resumen")
    }

    internal var abandonSessionLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Abandonar sesión")
    }

    internal var keepStudyingLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Seguir estudiando")
    }
}
