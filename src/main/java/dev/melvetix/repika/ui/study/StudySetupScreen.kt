/*
 * Builds the study setup screen from one StudyUiState snapshot and sends user actions to
 * StudyViewModel through toggleDeck, chooseMethod and start. In free mode it counts the cards the
 * selected decks offer and shows a deck picker. That count is either every card or only the
 * reinforcement cards from state.overview. In scheduled mode it shows the profile's gap limit and
 * which decks are included. A scrolling list fills the height above a fixed bottom bar whose start
 * button is enabled only when the derived conditions hold.
 */
package dev.melvetix.repika.ui.study

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import dev.melvetix.repika.domain.DeckSummary
import dev.melvetix.repika.domain.review.EvaluationMethod
import dev.melvetix.repika.domain.review.ReviewMode
import dev.melvetix.repika.ui.collection.CollectionHeader
import dev.melvetix.repika.ui.collection.SelectionField
import dev.melvetix.repika.ui.collection.SelectionOption
import dev.melvetix.repika.ui.collection.cardCountLabel
import dev.melvetix.repika.ui.components.PaperCard
import dev.melvetix.repika.ui.components.PrimaryAction
import dev.melvetix.repika.ui.components.SectionHeader
import dev.melvetix.repika.ui.settings.StudySettingsStatus
import dev.melvetix.repika.ui.theme.RepikaShapes
import dev.melvetix.repika.ui.theme.RepikaSize
import dev.melvetix.repika.ui.theme.RepikaSpacing

/**
 * Derives the mode flag, the available count and the start condition once per recomposition, then
 * lays out the list and the bottom bar from them, so every label and enabled flag below reads the
 * same values.
 */
@Composable
internal fun StudySetup(
    state: StudyUiState,
    vm: StudyViewModel,
    decks: List<DeckSummary>,
) {
    val free = state.mode == ReviewMode.FREE
    // Null only when difficultOnly is on and state.overview has not loaded, which the UI shows as
    // "checking". For example, with decks A (10 cards) and B (5) selected, the count is 15; with
    // difficultOnly and difficultByDeck {A: 3}, it is 3, because B has no entry and counts as 0.
    val practiceCount =
        if (!state.difficultOnly) {
            decks.filter { it.deck.id in state.selectedDecks }.sumOf { it.cardCount }
        } else {
            state.overview?.let { overview ->
                state.selectedDecks.sumOf { overview.difficultByDeck[it] ?: 0 }
            }
        }
    // Because && binds tighter than ||, the deck and count checks apply only in free mode.
    // Scheduled mode may start with an empty selection, which the list describes as including all
    // decks.
    val canStart =
        !state.busy &&
            state.settings != null &&
            state.methodChosen &&
            (!free || state.selectedDecks.isNotEmpty() && practiceCount != null && practiceCount > 0)
    Column(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth().testTag("study_setup_list"),
            contentPadding = PaddingValues(RepikaSpacing.page),
            verticalArrangement = Arrangement.spacedBy(RepikaSpacing.lg),
        ) {
            item {
                CollectionHeader(
                    if (free) "Práctica libre" else "Repaso programado",
                    if (free) "Practica sin cambiar tus fechas ni progreso programado." else "Repasa sólo las tarjetas que ya están pendientes.",
                )
            }
            item {
                PaperCard(prominent = free) {
                    if (free) {
                        // Adds the plural "s" unless the count is exactly 1. A null count shows
                        // the loading text instead of a number.
                        val availabilityLabel =
                            practiceCount?.let {
                                "${cardCountLabel(it)} disponible${if (it == 1) "" else "s"} en tu selección"
                            } ?: "Consultando disponibilidad…"
                        Text(
                            availabilityLabel,
                            modifier = Modifier.testTag("practice_available"),
                            style = MaterialTheme.typography.titleLarge,
                        )
                        // The when has no else, so a hint appears only in these two cases. The
                        // empty-selection check comes first, because with no decks selected the
                        // count is also 0 and would otherwise show the wrong hint.
                        when {
                            state.selectedDecks.isEmpty() -> Text("Selecciona al menos un mazo.")
                            practiceCount == 0 ->
                                Text(
                                    if (state.difficultOnly) {
                                        "No hay tarjetas que necesiten refuerzo en estos mazos. No se añadirán tarjetas normales."
                                    } else {
                                        "Estos mazos todavía no tienen tarjetas."
                                    },
                                )
                        }
                        if (state.difficultOnly) {
                            Text(
                                "Sólo refuerzo, incluso si su fecha individual aún no ha llegado.",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                    // Until settings load, no session size is shown. The same null check also
                    // keeps canStart false.
                    state.settings?.let {
                        Text(
                            "Hasta ${it.sessionSize} tarjetas distintas; los reintentos se gestionan aparte.",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // Shows the smaller of the available count and the session size. For example,
                    // 15 available with a session size of 20 gives 15, and 40 available gives 20.
                    if (free && practiceCount != null) {
                        state.settings?.let {
                            Text(
                                "El lote puede incluir hasta ${cardCountLabel(
                                    minOf(
                                        practiceCount,
                                        it.sessionSize,
                                    ),
                                )} de esta selección.",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                    StudySettingsStatus(state, vm)
                }
            }
            if (free) {
                item {
                    SectionHeader(if (state.difficultOnly) "Sólo tarjetas que necesitan refuerzo" else "Mazos para mezclar")
                }
                // items() draws nothing for an empty list, so this placeholder is added
                // separately.
                if (decks.isEmpty()) {
                    item { StudySetupEmptyItem() }
                }
                // Keying rows by deck id keeps each row's identity and state tied to its deck when
                // the list changes.
                items(decks, key = { it.deck.id }) { item ->
                    val count =
                        if (state.difficultOnly) {
                            // A missing overview or a deck missing from the map counts as 0, so
                            // that deck cannot be newly selected in reinforcement mode.
                            state.overview?.difficultByDeck?.get(item.deck.id) ?: 0
                        } else {
                            item.cardCount
                        }
                    val selected = item.deck.id in state.selectedDecks
                    // An already selected deck stays toggleable even with 0 cards, so the user can
                    // still remove it. An unselected deck with 0 cards cannot be added.
                    val canToggle = !state.busy && (count > 0 || selected)
                    Surface(
                        shape = RepikaShapes.control,
                        color = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
                        border = BorderStroke(1.dp, if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline),
                    ) {
                        // The whole row carries the toggleable modifier with the Checkbox role, so
                        // a tap anywhere on it calls vm.toggleDeck.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .testTag("practice_deck_${item.deck.id}")
                                .toggleable(
                                    value = selected,
                                    enabled = canToggle,
                                    role = Role.Checkbox,
                                    onValueChange = { vm.toggleDeck(item.deck.id) },
                                )
                                .padding(RepikaSpacing.md)
                                .heightIn(min = RepikaSize.touch),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(RepikaSpacing.md),
                        ) {
                            // The null change handler leaves the Checkbox for display only, so
                            // taps are handled by the row's toggleable and not twice.
                            Checkbox(selected, null, enabled = canToggle)
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(RepikaSpacing.xs)) {
                                Text(
                                    "${item.deck.name} · ${cardCountLabel(count)}${if (state.difficultOnly) " de refuerzo" else ""}",
                                    style = MaterialTheme.typography.titleSmall,
                                )
                                // In reinforcement mode the deck's full card count is shown under
                                // its reinforcement count.
                                if (state.difficultOnly) {
                                    Text(
                                        "${cardCountLabel(item.cardCount)} en total",
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                    }
                }
            } else {
                item {
                    // The profile's maximumGapDays is presented as an upper bound on the interval,
                    // not a fixed wait.
                    state.settings?.let {
                        Text(
                            "Perfil global: máximo ${it.profile.maximumGapDays} días por tarjeta. Es un límite, no una espera fija.",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // An empty selection means all decks. Otherwise the names of the selected
                    // decks are listed.
                    Text(
                        if (state.selectedDecks.isEmpty()) {
                            "Se incluyen todos tus mazos."
                        } else {
                            // joinToString uses its default ", " separator. Selected ids with no
                            // matching entry in decks are left out.
                            decks.filter { it.deck.id in state.selectedDecks }.joinToString { it.deck.name }
                        },
                    )
                }
            }
            item {
                SectionHeader("Cómo quieres practicar")
                Spacer(Modifier.height(RepikaSpacing.sm))
                // Passing an empty string until a method is chosen lets the placeholder show. The
                // option keys must match EvaluationMethod constant names exactly, because valueOf
                // throws IllegalArgumentException for any other string.
                SelectionField(
                    label = "Método de evaluación",
                    selected = if (state.methodChosen) state.evaluationMethod.name else "",
                    options =
                        listOf(
                            SelectionOption("CLASSIC", "Tarjeta clásica"),
                            SelectionOption("MULTIPLE_CHOICE", "Tres opciones"),
                        ),
                    onSelected = { vm.chooseMethod(EvaluationMethod.valueOf(it)) },
                    enabled = !state.busy,
                    modifier = Modifier.testTag("evaluation_method"),
                    placeholder = "Elegir modalidad…",
                )
                Spacer(Modifier.height(RepikaSpacing.sm))
                Text(
                    "Tres opciones usa significados de los mazos incluidos. Si no hay alternativas suficientes, esa tarjeta será clásica.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // This bar sits outside the LazyColumn, and the list takes the remaining height through
        // weight(1f), so the start button stays visible while the list scrolls.
        Surface(color = MaterialTheme.colorScheme.background) {
            Box(
                Modifier.padding(horizontal = RepikaSpacing.page, vertical = RepikaSpacing.md),
                contentAlignment = Alignment.Center,
            ) {
                // The button label switches while busy, and canStart is false then, so start
                // cannot be triggered again mid-preparation.
                PrimaryAction(
                    if (state.busy) "Preparando…" else "Iniciar sesión",
                    vm::start,
                    canStart,
                )
            }
        }
    }
}

/** The setup list's item for an empty deck list. */
@Composable
internal fun LazyItemScope.StudySetupEmptyItem() = ComposableSingletonsStudySetupScreen.noDecksEmptyState(this)
