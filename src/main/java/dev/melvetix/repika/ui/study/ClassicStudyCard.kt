/*
 * Renders one study card that the learner flips to reveal and then rates as remembered or not,
 * either by swiping sideways past a threshold or by pressing a button. Per-card state is keyed on
 * the study token, so it resets when a new card arrives. The shown face depends on both the
 * learner's request and card.revealed, and rating waits until the back has finished turning. Drag
 * offset drives the tint, rotation, scale and hint text, and an accepted rating may fling the card
 * away, while a reported error returns it to rest for another try.
 */
package dev.melvetix.repika.ui.study

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import dev.melvetix.repika.domain.review.ReviewResult
import dev.melvetix.repika.domain.review.StudyCard
import dev.melvetix.repika.ui.components.FlashcardFace
import dev.melvetix.repika.ui.components.RepikaFlashcard
import dev.melvetix.repika.ui.theme.LocalReduceMotion
import dev.melvetix.repika.ui.theme.RepikaSize
import dev.melvetix.repika.ui.theme.RepikaSpacing
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max

@Composable
internal fun ClassicStudyCard(
    card: StudyCard, busy: Boolean, error: String?, reveal: () -> Unit, rate: (ReviewResult) -> Boolean,
) {
    // Every remember below is keyed on this string, so all local state resets whenever the
    // session, card id or number changes.
    val cardKey = "${card.token.sessionId}:${card.token.cardId}:${card.token.number}"
    val result = card.question?.result
    var wantsBack by rememberSaveable(cardKey) { mutableStateOf(card.revealed) }
    // A present result forces the back. Otherwise the back needs both the learner's request and
    // card.revealed, so asking for the back before the reveal arrives still shows the front.
    val face = if (wantsBack && card.revealed || result != null) FlashcardFace.BACK else FlashcardFace.FRONT
    // Holds the face the flip animation has finished on, and stays null while a flip is under way.
    var settled by remember(cardKey) { mutableStateOf<FlashcardFace?>(face) }
    var offset by remember(cardKey) { mutableFloatStateOf(0f) }
    // Starts at 1 so the divisions by width in the graphics layer never divide by zero before the
    // first measure.
    var width by remember(cardKey) { mutableFloatStateOf(1f) }
    var submitted by remember(cardKey) { mutableStateOf(false) }
    var moving by remember(cardKey) { mutableStateOf(false) }
    val reduced = LocalReduceMotion.current
    val scope = rememberCoroutineScope()
    var motion by remember(cardKey) { mutableStateOf<Job?>(null) }

    // The threshold is the larger of 72dp and 28% of the width. For example, at 1000px width and
    // density 3, 72dp is 216px and 28% is 280px, so 280px applies.
    val threshold = max(with(LocalDensity.current) { 72.dp.toPx() }, width * 0.28f)
    // Takes 43% of the screen height, clamped to 180..420dp, so an 800dp screen gives 344dp.
    val cardHeight = (LocalConfiguration.current.screenHeightDp.dp * 0.43f).coerceIn(180.dp, 420.dp)
    // Needing settled == BACK keeps the swipe and the buttons disabled while the flip animation is
    // still running.
    val canRate = card.revealed && face == FlashcardFace.BACK && settled == FlashcardFace.BACK &&
        result == null && !busy && !submitted
    val entryProgress = studyEntryProgress(card.token)

    // If a request finished with no result but with an error, any fling is cancelled and submitted
    // is cleared, so the learner can rate again.
    LaunchedEffect(busy, result, error) {
        if (!busy && result == null && error != null) {
            submitted = false
            motion?.cancel()
            offset = 0f
            moving = false
        }
        // Once rated, the back is pinned as both requested and settled.
        if (result != null) {
            wantsBack = true
            settled = FlashcardFace.BACK
        }
    }

    // The card is only flung off screen once the rating has been accepted; otherwise it snaps back.
    fun submit(answer: ReviewResult, animate: Boolean) {
        // submitted stops a swipe and a button press from both rating the same card.
        if (!canRate || submitted) return
        submitted = true
        motion?.cancel()
        // A false return means the rating was not accepted, so the card snaps back at once without
        // animating.
        if (!rate(answer)) {
            submitted = false
            offset = 0f
            moving = false
            return
        }
        // Only swipes fling, and only with reduced motion off. The card moves 1.12 widths right
        // for CORRECT and left otherwise, over 140ms.
        if (animate && !reduced) {
            moving = true
            motion = scope.launch {
                try {
                    Animatable(offset).animateTo(
                        (if (answer == ReviewResult.CORRECT) width else -width) * 1.12f,
                        tween(140),
                    ) { offset = value }
                } finally {
                    // Runs even when the job is cancelled, for example by the error effect, so the
                    // card never stays off screen.
                    offset = 0f
                    moving = false
                }
            }
            return
        }
        offset = 0f
        moving = false
    }

    val gesture = Modifier
        .onSizeChanged { width = it.width.toFloat() }
        .pointerInput(cardKey, canRate, threshold, reduced) {
            if (canRate) {
                detectHorizontalDragGestures(
                    onDragEnd = {
                        val swipe = studySwipeResult(offset, threshold)
                        if (swipe != null) {
                            submit(swipe, true)
                        } else {
                            motion = scope.launch {
                                if (reduced) {
                                    offset = 0f
                                } else {
                                    Animatable(offset).animateTo(0f, spring(dampingRatio = 0.8f, stiffness = 400f)) {
                                        offset = value
                                    }
                                }
                            }
                        }
                    },
                    onDragCancel = {
                        if (!submitted) {
                            motion?.cancel()
                            offset = 0f
                        }
                    },
                ) { change, amount ->
                    change.consume()
                    motion?.cancel()
                    // Clamping to one width each way keeps the rotation and scale ratios within
                    // -1..1.
                    offset = (offset + amount).coerceIn(-width, width)
                }
            }
        }

    val colors = MaterialTheme.colorScheme
    // Tint strength reaches 45% at the threshold, so an offset at half the threshold gives 0.225.
    val swipeTintFraction = (abs(offset) / threshold).coerceIn(0f, 1f) * 0.45f
    val swipeTint = if (offset >= 0f) colors.tertiaryContainer else colors.primaryContainer
    Column(verticalArrangement = Arrangement.spacedBy(RepikaSpacing.md), horizontalAlignment = Alignment.CenterHorizontally) {
        if (result == null) {
            Box(
                modifier = Modifier.fillMaxWidth().heightIn(min = 32.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = when {
                        offset > 0f -> "→ La recordé"
                        offset < 0f -> "← No la recordé"
                        // Both directions are hinted only when rating is possible and no drag is
                        // in progress.
                        canRate -> "← No la recordé · La recordé →"
                        else -> "Revela el significado para evaluar"
                    },
                    modifier = Modifier.testTag("swipe_feedback"),
                    color = if (offset > 0f) colors.tertiary else colors.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
        if (result != null) {
            Text(card.front, style = MaterialTheme.typography.titleMedium)
        }
        // Flipping is blocked while busy, after a submit, and once a result exists.
        val canFlip = !busy && !submitted && result == null
        val showFlip = result == null
        // Turning the card clears settled so rating waits for the new face, and asking for the
        // back of an unrevealed card calls reveal.
        RepikaFlashcard(
            front = card.front, back = card.back,
            face = face,
            onFaceChange = { target ->
                settled = null
                wantsBack = target == FlashcardFace.BACK
                if (wantsBack && !card.revealed) reveal()
            },
            flipEnabled = canFlip,
            maxBodyHeight = cardHeight,
            frontColors = CardDefaults.cardColors(containerColor = lerp(colors.surface, swipeTint, swipeTintFraction)),
            backColors = CardDefaults.cardColors(containerColor = lerp(colors.primaryContainer, swipeTint, swipeTintFraction)),
            modifier = gesture.graphicsLayer {
                // With reduced motion on, all transforms are off. Otherwise entry progress slides
                // the card in from 12dp to the right and fades it in, rotation reaches 9 degrees
                // at a full-width drag, and scale shrinks by up to 2.5%.
                translationX = if (reduced) 0f else offset + (1f - entryProgress) * 12.dp.toPx()
                rotationZ = if (reduced) 0f else (offset / width).coerceIn(-1f, 1f) * 9f
                val baseScale = if (reduced) 1f else 1f - (abs(offset) / width).coerceIn(0f, 1f) * 0.025f
                scaleX = baseScale; scaleY = baseScale
                alpha = if (reduced) 1f else entryProgress
            },
            showFlipControl = showFlip,
            onFaceSettled = { settled = it },
            studyPresentation = true,
        )
        if (result == null) {
            Button(
                onClick = { submit(ReviewResult.CORRECT, false) },
                modifier = Modifier.fillMaxWidth().heightIn(min = RepikaSize.action),
                enabled = canRate,
            ) { Text("La recordé") }
            OutlinedButton(
                onClick = { submit(ReviewResult.INCORRECT, false) },
                modifier = Modifier.fillMaxWidth().heightIn(min = RepikaSize.action),
                enabled = canRate,
            ) { Text("No la recordé") }
        }
        // Shows the back text in a scroll box of at most 80dp while a fling is still running after
        // the result has arrived.
        if (moving && result != null) {
            Text(
                card.back,
                modifier = Modifier.fillMaxWidth().heightIn(max = 80.dp).verticalScroll(rememberScrollState()),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
