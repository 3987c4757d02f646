package unnamed

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp

suspend fun SurfaceElevationAnimation(
    variant: Int,
    animatable: Animatable<Dp, *>,
    target: Float,
    enabled: Boolean,
    elevationSource: Any?,
    interaction: Interaction?
) {
    val currentDp = animatable.targetValue
    // Nothing runs when the elevation already equals or animates to the target. Variant 2's stored
    // interaction is then left unchanged.
    if (currentDp != Dp(target)) {
        if (enabled) {
            val lastTarget = animatable.targetValue
            // Variants 0 and 1 derive the previous interaction from the elevation last targeted,
            // variant 2 reads it from the state it keeps.
            val lastInteraction: Interaction? = when (variant) {
                0 -> {
                    val elevation = elevationSource as androidx.compose.material3.e
                    when (lastTarget) {
                        elevation.b -> PressInteraction(androidx.compose.ui.geometry.b.b)
                        elevation.d -> HoverInteraction()
                        elevation.c_3 -> FocusInteraction()
                        else -> null
                    }
                }
                // Variant 1 also recognizes a drag elevation, which variant 0 does not.
                1 -> {
                    val elevation = elevationSource as androidx.compose.material3.i
                    when (lastTarget) {
                        elevation.b -> PressInteraction(androidx.compose.ui.geometry.b.b)
                        elevation.d -> HoverInteraction()
                        elevation.c_3 -> FocusInteraction()
                        elevation.e -> DragInteraction()
                        else -> null
                    }
                }
                else -> (elevationSource as MutableState<Interaction?>).value
            }
            animateSurfaceElevation(animatable, target, lastInteraction, interaction)
        } else {
            // When disabled, the value jumps to the target without animating.
            animatable.snapTo(Dp(target))
        }
        // Only variant 2 stores interaction, so the next call reads it back as the previous
        // interaction.
        if (variant == 2) {
            (elevationSource as MutableState<Interaction?>).value = interaction
        }
    }
}
