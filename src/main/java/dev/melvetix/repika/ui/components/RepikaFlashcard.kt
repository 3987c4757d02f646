/*
 * Draws a two-sided card that turns on its vertical axis between a front and a back text, and the
 * caller owns which side is wanted. The face parameter sets a target angle of 0 or 180 degrees. A
 * remembered Animatable moves toward that angle, or jumps straight to it when reduce motion is on.
 * The side drawn, its colors and its labels follow the current angle, not face, so they swap at
 * the 90-degree midpoint. When the angle comes to rest, onFaceSettled reports the side shown. The
 * flip button only asks the caller through onFaceChange and stays disabled while the card turns.
 */
package dev.melvetix.repika.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.melvetix.repika.ui.theme.LocalReduceMotion
import dev.melvetix.repika.ui.theme.RepikaElevation
import dev.melvetix.repika.ui.theme.RepikaShapes
import dev.melvetix.repika.ui.theme.RepikaSize
import dev.melvetix.repika.ui.theme.RepikaSpacing
import dev.melvetix.repika.ui.theme.RepikaTextStyles
import kotlinx.coroutines.launch

/**
 * FRONT maps to a target of 0 degrees and BACK to 180.
 */
enum class FlashcardFace { FRONT, BACK }

/**
 * Tarjeta con giro entre frente y reverso.
 *
 * Respeta **Reducir movimiento**: salta al estado final sin animación de rotación.
 */
@Suppress("LongParameterList")
@Composable
fun RepikaFlashcard(
    front: String,
    back: String,
    face: FlashcardFace,
    onFaceChange: (FlashcardFace) -> Unit,
    modifier: Modifier = Modifier,
    flipEnabled: Boolean = true,
    maxBodyHeight: Dp = 320.dp,
    frontColors: CardColors =
        CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
        ),
    backColors: CardColors =
        CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer,
            contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
        ),
    /**
     * Contenido por cara; el Boolean es true cuando la cara no está en transición.
     * Si es null, se muestra el texto clásico.
     */
    faceContent: (@Composable (FlashcardFace, Boolean) -> Unit)? = null,
    faceModifier: Modifier = Modifier,
    showFlipControl: Boolean = true,
    onFaceSettled: ((FlashcardFace) -> Unit)? = null,
    studyPresentation: Boolean = false,
) {
    // The card never changes face itself, so it only turns when the caller passes a new face,
    // usually after onFaceChange.
    val targetDegrees = if (face == FlashcardFace.FRONT) 0f else 180f
    // Seeded only once, so a card first composed on BACK starts at 180 without animating; later
    // changes go through the effect below.
    val rotation = remember { Animatable(targetDegrees) }
    val scope = rememberCoroutineScope()
    // True from a click until the next frame, so a second tap that lands before the face change
    // recomposes cannot fire onFaceChange twice.
    var requestInFrame by remember { mutableStateOf(false) }
    val reduceMotion = LocalReduceMotion.current

    // A change of face restarts this effect and cancels any running animateTo; the new call starts
    // from the current angle, so reversing at 120 degrees turns back from 120 to 0.
    LaunchedEffect(face, reduceMotion) {
        // Skips the work when the card already rests at the target, as on first composition.
        if (rotation.value == targetDegrees) return@LaunchedEffect
        if (reduceMotion) {
            rotation.snapTo(targetDegrees)
        } else {
            // The tween has a fixed 380 ms length, so a reversal halfway through also takes 380 ms
            // to cover a shorter arc.
            rotation.animateTo(
                targetValue = targetDegrees,
                animationSpec = tween(durationMillis = 380, easing = LinearEasing),
            )
        }
    }

    // The side is chosen by angle: below 90 the front is drawn, and from 90 through 180 the back.
    val backVisible = rotation.value >= 90f
    // Also true in the composition after face changes but before the effect starts, so the button
    // locks at once.
    val transitioning = rotation.isRunning || rotation.value != targetDegrees
    // Runs only when a key changes and reports only at rest; on first composition it reports the
    // initial side.
    LaunchedEffect(backVisible, transitioning) {
        if (!transitioning) {
            onFaceSettled?.invoke(if (backVisible) FlashcardFace.BACK else FlashcardFace.FRONT)
        }
    }
    val activeColors = if (backVisible) backColors else frontColors

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(RepikaSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Surface(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .then(faceModifier)
                    .testTag("flashcard_face")
                    .graphicsLayer {
                        // The back is drawn at the angle minus 180, so its text is not mirrored:
                        // at 135 degrees it tilts at -45, and at 180 it sits flat at 0.
                        rotationY = if (backVisible) rotation.value - 180f else rotation.value
                        // Multiplying by density keeps the same perspective across screen
                        // densities.
                        cameraDistance = 12f * density
                    }
                    .semantics {
                        contentDescription =
                            if (backVisible) "Reverso · Significado" else "Frente · Palabra o expresión"
                        if (faceContent == null) role = Role.Button
                    },
            shape = RepikaShapes.card,
            color = activeColors.containerColor,
            contentColor = activeColors.contentColor,
            shadowElevation = RepikaElevation.paper,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            // Keying on the visible side throws away the inner tree at the swap, so scroll
            // position and any state remembered in faceContent start fresh on each side.
            key(backVisible) {
                // In study presentation min equals max, so the card keeps a fixed height and
                // centers its content; otherwise it grows with its content up to maxBodyHeight and
                // then scrolls.
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(
                                min = if (studyPresentation) maxBodyHeight else 0.dp,
                                max = maxBodyHeight,
                            )
                            .verticalScroll(rememberScrollState())
                            .padding(RepikaSpacing.page)
                            .testTag("flashcard_body"),
                    verticalArrangement =
                        Arrangement.spacedBy(
                            RepikaSpacing.md,
                            if (studyPresentation) Alignment.CenterVertically else Alignment.Top,
                        ),
                    horizontalAlignment =
                        if (studyPresentation) Alignment.CenterHorizontally else Alignment.Start,
                ) {
                    if (faceContent != null) {
                        // The side passed comes from the angle, so during the first half of a flip
                        // the old side is still passed, and the flag is false for the whole turn.
                        faceContent(
                            if (backVisible) FlashcardFace.BACK else FlashcardFace.FRONT,
                            !transitioning,
                        )
                    } else {
                        Text(
                            text =
                                if (studyPresentation) {
                                    if (backVisible) "Reverso" else "Frente"
                                } else {
                                    if (backVisible) "Significado" else "Palabra o expresión"
                                },
                            style = MaterialTheme.typography.labelLarge,
                        )
                        // The front always uses the word style; the back uses the larger headline
                        // only in study presentation.
                        val bodyStyle =
                            if (backVisible) {
                                if (studyPresentation) {
                                    MaterialTheme.typography.headlineSmall
                                } else {
                                    MaterialTheme.typography.bodyLarge
                                }
                            } else {
                                RepikaTextStyles.flashcardWord
                            }
                        Text(
                            text = if (backVisible) back else front,
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .testTag(if (backVisible) "flashcard_back" else "flashcard_front"),
                            textAlign = if (studyPresentation) TextAlign.Center else TextAlign.Start,
                            style = bodyStyle,
                        )
                    }
                }
            }
        }
        if (showFlipControl) {
            OutlinedButton(
                onClick = {
                    if (!requestInFrame && !transitioning && flipEnabled) {
                        requestInFrame = true
                        // Worked out from face, not from the angle, so it always toggles the side
                        // the caller last asked for.
                        val next = if (face == FlashcardFace.FRONT) FlashcardFace.BACK else FlashcardFace.FRONT
                        onFaceChange(next)
                        // Bloquea nuevos giros hasta el siguiente frame.
                        scope.launch {
                            // Waits one frame, enough for the face change to recompose and for
                            // transitioning to take over the lock; if the caller ignores
                            // onFaceChange, the button enables again after that frame.
                            withFrameNanos { }
                            requestInFrame = false
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = RepikaSize.touch)
                    .testTag("flashcard_flip"),
                enabled = flipEnabled && !transitioning && !requestInFrame,
                shape = RepikaShapes.control,
            ) {
                // Follows face, so the label changes at the click, while the card content waits
                // for the midpoint.
                Text(
                    if (face == FlashcardFace.FRONT) "Ver significado" else "Ver palabra",
                )
            }
        }
    }
}
