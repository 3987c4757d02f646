/*
 * Renders the progress area: a heading, a row of tab-like section chips and a lazy list whose body
 * depends on the section held in the ProgressViewModel state, or a full history or reinforcement
 * detail when one is open. State flows one way: the view model's state is collected here, and
 * every user action (tab choice, back, retry) goes back through vm calls. The view model is
 * started when the screen enters composition and stopped when it leaves. The smaller composables
 * below (value rows, a more-results button, an error card and a percentage formatter) are shared
 * building blocks for section content.
 */
package dev.melvetix.repika.ui.progress

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import dev.melvetix.repika.ui.components.LoadingState
import dev.melvetix.repika.ui.components.PaperCard
import dev.melvetix.repika.ui.components.SecondaryAction
import dev.melvetix.repika.ui.study.StudyUiState
import dev.melvetix.repika.ui.study.StudyViewModel
import dev.melvetix.repika.ui.theme.RepikaShapes
import dev.melvetix.repika.ui.theme.RepikaSize
import dev.melvetix.repika.ui.theme.RepikaSpacing

import java.util.Locale
import java.util.UUID

/**
 * Fixed message with no parameters, so every caller shows the same text.
 */
internal val loadingDataLambda: @Composable LazyItemScope.() -> Unit = {
    LoadingState("Consultando datos…")
}

/** The loading item of the list while [label] is read: the loadingDataLambda card. */
@Composable
internal fun LazyItemScope.LoadingCard(@Suppress("UNUSED_PARAMETER") label: String) = loadingDataLambda()

/**
 * studyState, study and deckIds are not used here directly but forwarded to the section builders,
 * and bottomPadding only enlarges the list's bottom content padding.
 */
@Composable
fun ProgressScreen(
    studyState: StudyUiState,
    study: StudyViewModel,
    deckIds: Set<UUID>,
    bottomPadding: Dp,
    vm: ProgressViewModel,
) {
    val ui = vm.state.collectAsStateWithLifecycle().value
    // One saveable holder serves both detail screens; each is wrapped under a key built from its
    // id, so state saved inside a detail is kept per session or reinforcement and restored when
    // that same one is reopened.
    val saveableStateHolder = rememberSaveableStateHolder()
    // One list state per section, all created outside the key block below, so switching sections
    // or recreating the list keeps each section's scroll position instead of resetting it.
    val summaryState = rememberLazyListState()
    val activityState = rememberLazyListState()
    val historyState = rememberLazyListState()
    val reinforcementState = rememberLazyListState()
    val currentState =
        when (ui.section) {
            ProgressSection.SUMMARY -> summaryState

            ProgressSection.ACTIVITY -> activityState

            ProgressSection.HISTORY -> historyState

            ProgressSection.REINFORCEMENT -> reinforcementState
        }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val reinforcementPage = ui.reinforcement
    // Filtered and ordered rows are recomputed only when the card list, the query or the order
    // changes by equality, not on every state emission such as a tab switch.
    val reinforcementRows =
        remember(
            reinforcementPage?.cards,
            ui.reinforcementQuery,
            ui.reinforcementOrder,
        ) {
            reinforcementItems(
                ui.reinforcement?.cards.orEmpty(),
                ui.reinforcementQuery,
                ui.reinforcementOrder,
            )
        }
    // Keyed on vm: start runs on entering composition, stop on leaving it, and a different vm
    // instance stops the old one before the new one starts.
    DisposableEffect(vm) {
        vm.start()
        onDispose { vm.stop() }
    }
    // Enabled only while a detail is open, so back first closes the detail through vm.back; with
    // none open the press falls through to whatever handler sits below.
    BackHandler(ui.detailId != null || ui.reinforcementId != null) {
        vm.back()
    }
    when {
        // detailId is checked first, so if both ids are set the history detail wins and the
        // reinforcement detail stays hidden.
        ui.detailId != null ->
            saveableStateHolder.SaveableStateProvider("session:${ui.detailId}") {
                HistoryDetailScreen(ui, vm)
            }
        ui.reinforcementId != null ->
            saveableStateHolder.SaveableStateProvider("reinforcement:${ui.reinforcementId}") {
                ReinforcementDetailScreen(ui, vm)
            }
        else ->
            Column(
                modifier = Modifier.fillMaxSize(),
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = RepikaSpacing.page, vertical = RepikaSpacing.lg),
                    verticalArrangement = Arrangement.spacedBy(RepikaSpacing.xs),
                ) {
                    Text(
                        "Progreso",
                        modifier =
                            Modifier.semantics {
                                // heading() lets screen readers reach this title through heading
                                // navigation.
                                heading()
                            },
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    Text(
                        "Lo que has estudiado, a tu ritmo.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The chips scroll sideways when they don't fit, and selectableGroup marks them as
                // one group of exclusive choices for accessibility services.
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState())
                            .selectableGroup()
                            .padding(horizontal = RepikaSpacing.page),
                    horizontalArrangement = Arrangement.spacedBy(RepikaSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ProgressSection.entries.forEach { section ->
                        val selected = ui.section == section
                        Surface(
                            shape = RepikaShapes.capsule,
                            color = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
                            contentColor = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant,
                            border = if (selected) BorderStroke(1.dp, MaterialTheme.colorScheme.outline) else null,
                        ) {
                            // Clearing focus and hiding the keyboard before vm.section keeps a
                            // focused field from holding the soft keyboard open after the section
                            // changes; keyboard may be null, hence the safe call. Locale.ROOT
                            // keeps tags such as progress_summary identical under any device
                            // locale.
                            Box(
                                modifier =
                                    Modifier
                                        .testTag("progress_${section.name.lowercase(Locale.ROOT)}")
                                        .selectable(
                                            selected = selected,
                                            role = Role.Tab,
                                            onClick = {
                                                focusManager.clearFocus()
                                                keyboard?.hide()
                                                vm.section(section)
                                            },
                                        )
                                        .heightIn(min = RepikaSize.touch)
                                        .padding(horizontal = RepikaSpacing.lg, vertical = RepikaSpacing.md),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    section.label,
                                    style = MaterialTheme.typography.labelLarge,
                                )
                            }
                        }
                    }
                }
                // Recreate the list whenever the section, month or history day changes.
                val contentKey =
                    when (ui.section) {
                        // Including the month and day means moving to another month or day
                        // rebuilds the list, while the other two sections rebuild only when the
                        // section itself changes.
                        ProgressSection.ACTIVITY -> "activity:${ui.month}"
                        ProgressSection.HISTORY -> "history:${ui.historyDay}"
                        else -> ui.section.name
                    }
                key(contentKey) {
                    // The bottom content padding adds the caller's bottomPadding so the last items
                    // can scroll clear of whatever occupies that space.
                    LazyColumn(
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .testTag("progress_list"),
                        state = currentState,
                        contentPadding =
                            PaddingValues(
                                start = RepikaSpacing.page,
                                top = RepikaSpacing.lg,
                                end = RepikaSpacing.page,
                                bottom = RepikaSpacing.page + bottomPadding,
                            ),
                        verticalArrangement = Arrangement.spacedBy(RepikaSpacing.lg),
                    ) {
                        // The error card comes first, above any loading card, and is shown
                        // alongside whatever the section renders rather than replacing it.
                        if (ui.error != null) {
                            item(key = "read_error") { ReadError(ui.error, vm::retry) }
                        }
                        // The placeholder appears only when the current section has no data yet;
                        // for example, loading true with summary already set on SUMMARY shows no
                        // placeholder, so a reload keeps the old data on screen.
                        val missingData =
                            when (ui.section) {
                                ProgressSection.SUMMARY -> ui.summary == null
                                ProgressSection.ACTIVITY -> ui.activity == null
                                ProgressSection.HISTORY -> ui.history == null
                                ProgressSection.REINFORCEMENT -> ui.reinforcement == null
                            }
                        if (ui.loading && missingData) {
                            item(key = "loading") { LoadingCard("progreso") }
                        }
                        when (ui.section) {
                            ProgressSection.SUMMARY -> summarySection(ui, studyState, vm)
                            ProgressSection.ACTIVITY -> activitySection(ui, vm)
                            ProgressSection.HISTORY -> historySection(ui, vm)
                            // Reinforcement receives the rows precomputed above rather than
                            // filtering inside the list builder on each rebuild.
                            ProgressSection.REINFORCEMENT ->
                                reinforcementSection(ui, vm, studyState, study, deckIds, reinforcementRows)
                        }
                    }
                }
            }
    }
}

@Composable
fun ProgressValueRow(
    label: String,
    value: String,
) {
    // mergeDescendants makes label and value a single accessibility node that is read together.
    BoxWithConstraints(
        Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
    ) {
        // Stack label and value on narrow widths or large font scales.
        if (maxWidth < 280.dp || LocalDensity.current.fontScale > 1.3f) {
            // Either condition alone stacks: a font scale of 1.5 on a wide screen still gets the
            // column layout.
            Column(verticalArrangement = Arrangement.spacedBy(RepikaSpacing.xs)) {
                Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                Text(
                    value,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else {
            // Weights 1 and 0.65 split the width left after spacing about 61% to 39%, so a long
            // value wraps within its share instead of squeezing the label.
            Row(
                horizontalArrangement = Arrangement.spacedBy(RepikaSpacing.lg),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    label,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    value,
                    modifier = Modifier.weight(0.65f),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

@Composable
fun MoreResults(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Arguments are positional as onClick, modifier, enabled; the minimum height keeps the touch
    // target at RepikaSize.touch even for short labels.
    OutlinedButton(
        onClick,
        Modifier.fillMaxWidth().heightIn(min = RepikaSize.touch),
        enabled,
        shape = RepikaShapes.control,
    ) {
        Text(label)
    }
}

@Composable
fun ReadError(
    message: String,
    retry: () -> Unit,
) {
    PaperCard {
        // A polite live region makes screen readers announce a new message once current speech
        // ends, without interrupting it.
        Text(
            message,
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
        // retry is passed straight through; from ProgressScreen it is vm::retry.
        SecondaryAction("Reintentar progreso", retry)
    }
}

/**
 * Formats the value as given, with one decimal in the device locale and a literal percent sign
 * from %%, without multiplying by 100: 42.0 gives "42.0 %" in an English locale or "42,0 %" where
 * the comma is the decimal mark, and null gives "Sin evaluaciones".
 */
fun percentage(value: Double?): String =
    value?.let { String.format(Locale.getDefault(), "%.1f %%", it) } ?: "Sin evaluaciones"
