package dev.melvetix.repika.ui.theme

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object RepikaShapes {
    val control: CornerBasedShape = RoundedCornerShape(16.dp)
    val card: CornerBasedShape = RoundedCornerShape(20.dp)
    val hero: CornerBasedShape = RoundedCornerShape(28.dp)
    val capsule: CornerBasedShape = RoundedCornerShape(50)
}

object RepikaSize {
    /** Minimum height of a touch target. */
    val touch = 48.dp
    val icon = 24.dp
    /** Minimum height of a full-width action button. */
    val action = 56.dp
    /** Maximum width of the content on wide screens. */
    val content = 680.dp
}

object RepikaSpacing {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val page = 16.dp
}

object RepikaElevation {
    val paper = 1.dp
    val raised = 6.dp
}
