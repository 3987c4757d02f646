/*
 * Makes one call per placeable, pairing it with the measurable at the same index and passing the
 * scope, layout direction, start coordinates and alignment value.
 */
package unnamed

import kotlin.jvm.internal.Ref

class ChildLayoutAction(
    private val placeables: Array<Placeable?>,
    private val measurables: List<Measurable>,
    private val layoutScope: LayoutDirection,
    private val startX: Ref.IntRef,
    private val startY: Ref.IntRef,
    private val alignment: Alignment
): (SubcomposeMeasureScope) -> Unit {
    override fun invoke(scope: SubcomposeMeasureScope) {
        // Every slot must be non-null, and measurables needs at least as many entries. The start
        // refs are read on each invocation, so later updates are seen.
        placeables.forEachIndexed { ind, placeable ->
            androidx.compose.foundation.layout.m.d(
                scope,
                placeable!!,
                measurables[ind],
                layoutScope.layoutDirection,
                startX.element,
                startY.element,
                alignment.alignment
            )
        }
    }
}
