/*
 * Holds one composable lambda, emptyContent, which is created when the object first initializes
 * and draws nothing. Each call records source information and then either skips to its group end
 * or runs an empty body. That body is wrapped in trace start and end events only while a trace is
 * in progress. Callers can only read emptyContent, because its setter is private.
 */
package dev.melvetix.repika.ui.navigation

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object ComposableSingletonsRepikaNavigationKt {
    lateinit var emptyContent: Function2<Composer, Int, Unit>
        private set

    init {
        emptyContent = composableLambdaInstance(
            -479113616, false,
        ) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C:RepikaNavigation.kt#15husk")
            // The body runs unless the two low bits of changed equal 2 while the composer is
            // skipping; otherwise the group is skipped.
            if (changed and 3 != 2 || !composer.skipping) {
                // Start and end are checked separately, and each event is emitted only while
                // tracing is active.
                if (isTraceInProgress()) {
                    traceEventStart(
                        -479113616,
                        changed,
                        -1,
                        "dev.melvetix.repika.ui.navigation.ComposableSingletons\$RepikaNavigationKt.lambda\$-479113616.<anonymous> (RepikaNavigation.kt:27)",
                    )
                }
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                // Skipping still has to close the group so the composer stays in step.
                composer.skipToGroupEnd()
            }
        } as Function2<Composer, Int, Unit>
    }
}
