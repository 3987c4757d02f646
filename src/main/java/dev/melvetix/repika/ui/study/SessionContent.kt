/*
 * Draws the study session screen: a header with the mode and context, a progress line, and then
 * either a paused prompt or the current card. The card appears as a multiple-choice question or as
 * a classic reveal-and-rate card. Every user action goes to StudyViewModel, keyed by the card's
 * AttemptToken or by the session id. The composables keep only short-lived UI state: the
 * end-dialog flag, the examples toggle and a lock against submitting twice. Everything else comes
 * from the snapshot and StudyUiState on each recomposition, and state.busy disables every action
 * button while a call is in flight.
 */
package dev.melvetix.repika.ui.study

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

import dev.melvetix.repika.domain.review.AttemptToken
import dev.melvetix.repika.domain.review.EvaluationMethod
import dev.melvetix.repika.domain.review.ReviewMode
import dev.melvetix.repika.domain.review.ReviewResult
import dev.melvetix.repika.domain.review.SessionStatus
import dev.melvetix.repika.domain.review.StudyCard
import dev.melvetix.repika.domain.review.StudyContext
import dev.melvetix.repika.domain.review.StudySnapshot
import dev.melvetix.repika.ui.components.FlashcardFace
import dev.melvetix.repika.ui.components.RepikaFlashcard
import dev.melvetix.repika.ui.theme.LocalReduceMotion
import dev.melvetix.repika.ui.theme.RepikaShapes
import dev.melvetix.repika.ui.theme.RepikaSize
import dev.melvetix.repika.ui.theme.RepikaSpacing

import java.util.UUID

/**
 * Returns a progress value that goes from 0 to 1 when a new attempt appears, for the fade and
 * slide-in. On the first composition for a token the target is 0. The LaunchedEffect then sets the
 * target to 1, so the animation runs upward. Inside SessionContent the caller sits under
 * key(card.token), so each new attempt starts again from 0.
 */
@Composable
fun studyEntryProgress(token: AttemptToken): Float {
    // Keyed on the token, so a different attempt starts out not entered, even on the same card.
    var entered by remember(token) { mutableStateOf(false) }
    // Runs after the first composition, so one frame is drawn at target 0 before the animation
    // toward 1 begins.
    LaunchedEffect(token) { entered = true }
    val reduceMotion = LocalReduceMotion.current
    // With reduce motion the tween lasts 0 ms, so the value jumps straight to 1 and nothing moves.
    return animateFloatAsState(
        targetValue = if (entered) 1f else 0f,
        animationSpec = tween(
            durationMillis = if (reduceMotion) 0 else 140,
        ),
        label = "study entry",
    ).value
}

/**
 * Lays out one session from the snapshot and sends actions to vm. While state.busy is true,
 * Continuar, Terminar and the answer controls are all disabled.
 */
@Composable
fun SessionContent(
    state: StudyUiState,
    snapshot: StudySnapshot,
    vm: StudyViewModel,
) {
    // Saveable and keyed on the session id, so an open end dialog survives a configuration change,
    // and a different session starts with it closed.
    var ending by rememberSaveable(snapshot.session.id) { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag("study_session")
            .verticalScroll(rememberScrollState())
            .padding(RepikaSpacing.page),
        verticalArrangement = Arrangement.spacedBy(RepikaSpacing.lg),
    ) {
        Text(
            text = if (snapshot.session.mode == ReviewMode.SCHEDULED) {
                "Repaso programado"
            } else {
                "Práctica libre"
            },
            style = MaterialTheme.typography.titleLarge,
        )
        if (snapshot.session.context == StudyContext.SMART) {
            Text(
                "Selección inteligente",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        if (snapshot.session.context == StudyContext.DECK) {
            Text(
                "Repaso del mazo",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // Shows counts straight from the snapshot, for example "3 de 12 tarjetas completadas".
        Text(
            text = "${snapshot.finished} de ${snapshot.total} tarjetas completadas",
            style = MaterialTheme.typography.bodyMedium,
        )
        // Guarded against a total of zero, which would divide by zero. For example, 3 finished of
        // 12 gives 0.25, and a total of 0 gives 0.
        LinearProgressIndicator(
            progress = {
                if (snapshot.total == 0) 0f else
                    snapshot.finished.toFloat() / snapshot.total
            },
            modifier = Modifier.fillMaxWidth(),
        )

        // A paused session hides the card completely, and continueSession is the only way back to
        // it.
        if (snapshot.session.status == SessionStatus.PAUSED) {
            Text("Sesión pausada. Tus respuestas están guardadas.")
            Button(
                onClick = { vm.continueSession(snapshot.session.id) },
                enabled = !state.busy,
            ) { Text("Continuar") }
        } else {
            // When the snapshot has no card, only the header, progress and Terminar show.
            // Everything inside key(card.token) is rebuilt for each attempt, so the examples
            // toggle, the submit lock and the entry animation all reset.
            snapshot.card?.let { card ->
                key(card.token) {
                    // Saveable within the token's key scope, so it resets for each attempt but
                    // survives rotation.
                    var examples by rememberSaveable { mutableStateOf(false) }
                    // The badge appears only when the token's number is exactly 2.
                    if (card.token.number == 2) {
                        Surface(
                            shape = RepikaShapes.control,
                            color = MaterialTheme.colorScheme.secondaryContainer,
                        ) {
                            Text(
                                "Segundo intento",
                                modifier = Modifier.padding(horizontal = RepikaSpacing.sm, vertical = RepikaSpacing.xs),
                            )
                        }
                    }
                    // The layout follows the card's own question method, not the session's. A card
                    // with a null question always gets the classic layout.
                    val multipleChoice = card.question?.method == EvaluationMethod.MULTIPLE_CHOICE
                    if (multipleChoice) {
                        MultipleChoiceStudyCard(
                            card = card,
                            busy = state.busy,
                            error = state.error,
                            choose = { optionId -> vm.choose(card.token, optionId) },
                        )
                    } else {
                        // The session asked for multiple choice but this card has no such
                        // question, so the note explains why a classic card appears instead.
                        if (snapshot.session.evaluationMethod == EvaluationMethod.MULTIPLE_CHOICE) {
                            Text(
                                "Tarjeta clásica: no hay dos alternativas distintas y compatibles disponibles.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        ClassicStudyCard(
                            card = card,
                            busy = state.busy,
                            error = state.error,
                            reveal = { vm.reveal(card.token) },
                            rate = { result -> vm.rate(card.token, result) },
                        )
                    }
                    // Feedback appears only once the card's question has a result. CORRECT uses
                    // the tertiary colours, and any other result uses the primary colours.
                    card.question?.result?.let { result ->
                        val containerColor = if (result == ReviewResult.CORRECT) {
                            MaterialTheme.colorScheme.tertiaryContainer
                        } else {
                            MaterialTheme.colorScheme.primaryContainer
                        }
                        val contentColor = if (result == ReviewResult.CORRECT) {
                            MaterialTheme.colorScheme.onTertiaryContainer
                        } else {
                            MaterialTheme.colorScheme.onPrimaryContainer
                        }
                        // The polite live region lets accessibility services announce the feedback
                        // without interrupting speech already in progress.
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("answer_feedback")
                                .semantics { liveRegion = LiveRegionMode.Polite },
                            shape = RepikaShapes.control,
                            color = containerColor,
                            contentColor = contentColor,
                        ) {
                            Column(
                                modifier = Modifier.padding(RepikaSpacing.lg),
                                verticalArrangement = Arrangement.spacedBy(RepikaSpacing.sm),
                            ) {
                                Text(
                                    text = if (result == ReviewResult.CORRECT) {
                                        "✓ Respuesta registrada · La recordé"
                                    } else {
                                        "↻ Respuesta registrada · Necesita refuerzo"
                                    },
                                    style = MaterialTheme.typography.titleSmall,
                                )
                                // Only multiple-choice cards restate the front and back pairing,
                                // because their flashcard never turns to the back.
                                if (multipleChoice) {
                                    Text(
                                        text = "En esta tarjeta, «${card.front}» significa «${card.back}».",
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                }
                            }
                        }
                    }
                    // Examples are offered only after the card is revealed or answered, and only
                    // when it has examples. The toggle starts closed for each attempt.
                    if (card.revealed || card.question?.result != null) {
                        if (card.examples.isNotEmpty()) {
                            TextButton(
                                onClick = { examples = !examples },
                                modifier = Modifier.heightIn(min = RepikaSize.touch),
                            ) {
                                Text(if (examples) "Ocultar ejemplos" else "Ver ejemplos")
                            }
                            if (examples) {
                                card.examples.forEach { example ->
                                    Text(
                                        text = example,
                                        style = MaterialTheme.typography.bodyLarge,
                                    )
                                }
                            }
                        }
                    }
                    // Advancing with continueQuestion is possible only after the question has a
                    // result. Cards without a question leave this button out.
                    if (card.question?.result != null) {
                        Button(
                            onClick = { vm.continueQuestion(card.token) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = RepikaSize.action)
                                .testTag("study_continue"),
                            enabled = !state.busy,
                        ) { Text("Continuar") }
                    }
                }
            }
        }
        // Terminar only opens the confirmation dialog. Ending the session happens in the dialog's
        // onEnd.
        TextButton(
            onClick = { ending = true },
            enabled = !state.busy,
        ) { Text("Terminar") }
    }
    // The dialog sits outside the scrolling Column. On end it closes first and then calls
    // finish with the user's discard choice.
    if (ending) {
        EndSessionDialog(
            busy = state.busy,
            onDismiss = { ending = false },
            onEnd = { discard ->
                ending = false
                vm.finish(snapshot.session.id, discard)
            },
        )
    }
}

/**
 * Shows the card's front as a fixed flashcard, followed by lettered options and a "No lo sé"
 * button. A choice is sent through choose, and null means the user did not know. Once a result
 * exists, the options show the correct answer and the user's own choice.
 */
@Composable
private fun MultipleChoiceStudyCard(
    card: StudyCard,
    busy: Boolean,
    error: String?,
    choose: (UUID?) -> Unit,
) {
    // This is only called when card.question?.method is MULTIPLE_CHOICE, which means question is
    // not null here.
    val question = card.question!!
    val answered = question.result != null
    // A local lock that is set at the moment of tapping, so the options stay disabled before busy
    // turns true. It is remembered per token, so each attempt starts unlocked.
    var submitted by remember(card.token) { mutableStateOf(false) }
    // A failed submission unlocks the options again.
    LaunchedEffect(busy, error, answered) {
        // The effect runs again whenever busy, error or answered changes. It unlocks only when the
        // call has finished with an error and no result was recorded.
        if (!busy && error != null && !answered) {
            submitted = false
        }
    }

    // The guard stops repeated taps from sending several choices for the same attempt. Options and
    // "No lo sé" both pass through here.
    fun submit(optionId: UUID?) {
        if (!busy && !answered && !submitted) {
            submitted = true
            choose(optionId)
        }
    }

    val enter = studyEntryProgress(card.token)
    val reduceMotion = LocalReduceMotion.current
    // The card height is 30% of the screen height, kept between 160 and 280 dp. For example, an
    // 800 dp screen gives 240 dp, and a 1000 dp screen gives 300, which is capped at 280.
    val height = (LocalConfiguration.current.screenHeightDp.dp * 0.3f).coerceIn(160.dp, 280.dp)
    // The flashcard always shows its front and cannot be tapped, because the answer comes through
    // the options.
    RepikaFlashcard(
        front = card.front,
        back = card.back,
        face = FlashcardFace.FRONT,
        onFaceChange = {},
        showFlipControl = false,
        modifier = Modifier.graphicsLayer {
            // Midway through the animation, with enter at 0.5, alpha is 0.5 and the card is 6 dp
            // lower. With reduce motion the card is drawn fully in place.
            alpha = if (reduceMotion) 1f else enter
            translationY = if (reduceMotion) 0f else 12.dp.toPx() * (1f - enter)
        },
        maxBodyHeight = height,
    )
    Text(
        text = if (answered) "Respuesta registrada"
        else "Elige el significado",
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
    )
    question.options.forEachIndexed { index, option ->
        val correct = answered && option.id == question.correctOptionId
        val selected = answered && option.id == question.selectedOptionId
        val scheme = MaterialTheme.colorScheme
        // After an answer every option is disabled, so the disabled colours below are what show
        // correct and selected.
        val enabled = !busy && !answered && !submitted
        OutlinedButton(
            onClick = { submit(option.id) },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp)
                .testTag("option_${option.id}")
                .semantics {
                    // Only the correct option and the user's choice get a state description. The
                    // other options are read with their text alone.
                    if (correct) {
                        stateDescription = if (selected) "Respuesta correcta, tu elección" else "Respuesta correcta"
                    } else if (selected) {
                        stateDescription = "Tu elección, revisa la respuesta correcta"
                    }
                },
            enabled = enabled,
            shape = RepikaShapes.card,
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = scheme.surface,
                contentColor = scheme.onSurface,
                disabledContainerColor = if (correct) scheme.tertiaryContainer else if (selected) scheme.primaryContainer else scheme.surface,
                disabledContentColor = if (correct) scheme.onTertiaryContainer else if (selected) scheme.onPrimaryContainer else scheme.onSurfaceVariant,
            ),
            border = BorderStroke(
                if (!correct && !selected) 1.dp else 2.dp,
                if (correct) scheme.tertiary else if (selected) scheme.primary else scheme.outline,
            ),
            contentPadding = PaddingValues(RepikaSpacing.lg),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(RepikaSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Surface(
                    shape = RepikaShapes.control,
                    color = if (correct) scheme.tertiary else scheme.surfaceVariant,
                    contentColor = if (correct) scheme.onTertiary else scheme.onSurface,
                ) {
                    // The letter comes from the position in the list, for example index 2 gives
                    // 'C'. The order of options is kept as given.
                    Text(
                        ('A' + index).toString(),
                        modifier = Modifier.padding(horizontal = RepikaSpacing.md, vertical = RepikaSpacing.sm),
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(RepikaSpacing.xs),
                ) {
                    Text(
                        text = option.text,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    if (correct) {
                        Text(
                            if (selected) "✓ Respuesta correcta · Tu elección" else "✓ Respuesta correcta",
                            style = MaterialTheme.typography.labelLarge,
                        )
                    } else if (selected) {
                        Text("Tu elección", style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
        }
    }
    // "No lo sé" submits a null option. It disappears once a result is recorded and is locked,
    // like the options, after a tap.
    if (!answered) {
        TextButton(
            onClick = { submit(null) },
            modifier = Modifier.heightIn(min = RepikaSize.touch),
            enabled = !busy && !submitted,
        ) { Text("No lo sé") }
    }
}
