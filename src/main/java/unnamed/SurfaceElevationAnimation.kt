package unnamed

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp

suspend fun SurfaceElevationAnimation(
    varType: Int,
    animatable: Animatable<Dp, *>,
    algorithmStartDp: Float,
    enabled: Boolean,
    staticAlgorithm: Any?,
    oldColor: Interaction?
) {
    val currentDp = animatable.targetValue
    // Nothing runs when the elevation already equals or animates to the target. Variant 2's stored
    // interaction is then left unchanged.
    if (currentDp != Dp(algorithmStartDp)) {
        if (enabled) {
            val currentColor = animatable.targetValue
            // Variants 0 and 1 derive the previous interaction from the elevation last targeted,
            // variant 2 reads it from the state it keeps.
            val newColor: Interaction? = when (varType) {
                0 -> {
                    val elevation = staticAlgorithm as androidx.compose.material3.e
                    when (currentColor) {
                        elevation.b -> PressInteraction(androidx.compose.ui.geometry.b.b)
                        elevation.d -> HoverInteraction()
                        elevation.c_3 -> FocusInteraction()
                        else -> null
                    }
                }
                // Variant 1 also recognizes a drag elevation, which variant 0 does not.
                1 -> {
                    val elevation = staticAlgorithm as androidx.compose.material3.i
                    when (currentColor) {
                        elevation.b -> PressInteraction(androidx.compose.ui.geometry.b.b)
                        elevation.d -> HoverInteraction()
                        elevation.c_3 -> FocusInteraction()
                        elevation.e -> DragInteraction()
                        else -> null
                    }
                }
                else -> (staticAlgorithm as MutableState<Interaction?>).value
            }
            animateSurfaceElevation(animatable, algorithmStartDp, newColor, oldColor)
        } else {
            // When disabled, the value jumps to the target without animating.
            animatable.snapTo(Dp(algorithmStartDp))
        }
        // Only variant 2 stores oldColor, so the next call reads it back as the previous
        // interaction.
        if (varType == 2) {
            (staticAlgorithm as MutableState<Interaction?>).value = oldColor
        }
    }
}
