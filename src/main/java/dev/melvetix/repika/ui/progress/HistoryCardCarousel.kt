/*
 * Shows the cards of one stored session as a swipeable pager, with previous and next buttons, the
 * examples of the card on screen and a panel with its first and second attempts. The pager's page
 * count is read from detail.cards on every pass, so cards appended through onMore extend it in
 * place. Pressing next on the last loaded card sets a saved flag and calls onMore. When the list
 * grows, a LaunchedEffect keyed on the card count moves one page forward and clears the flag.
 * Labels, times and deck names come from the helpers in ProgressHistoryScreen.
 */
package dev.melvetix.repika.ui.progress

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

import dev.melvetix.repika.domain.progress.HistoricalCard
import dev.melvetix.repika.domain.progress.SessionDetail
import dev.melvetix.repika.ui.components.EmptyState
import dev.melvetix.repika.ui.components.FlashcardFace
import dev.melvetix.repika.ui.components.RepikaFlashcard
import dev.melvetix.repika.ui.components.SectionHeader
import dev.melvetix.repika.ui.theme.RepikaShapes
import dev.melvetix.repika.ui.theme.RepikaSize
import dev.melvetix.repika.ui.theme.RepikaSpacing

import kotlinx.coroutines.launch

internal val anteriorButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Anterior")
}

internal val siguienteButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Siguiente")
}

@Composable
internal fun HistoricalCardCarousel(
    detail: SessionDetail,
    loading: Boolean,
    onMore: () -> Unit,
) {
    // Returning here means the pager and the detail.cards lookups below never run on an empty
    // list, where lastIndex is -1.
    if (detail.cards.isEmpty()) {
        EmptyState("No hay participantes históricos disponibles.")
        return
    }

    // The lambda is read again on each pass, so cards appended after a load raise the page count
    // without creating a new pager state.
    val pagerState = rememberPagerState(pageCount = { detail.cards.size })
    val scope = rememberCoroutineScope()
    // Off-screen pages are disposed because beyondViewportPageCount is 0, so this holder is what
    // keeps each card's flipped face while it is scrolled away.
    val stateHolder = rememberSaveableStateHolder()
    // Saved across recreation, so a pending advance survives a rotation while more cards are
    // loading.
    var advanceAfterLoad by rememberSaveable { mutableStateOf(false) }

    // Once more cards have arrived, move on to the first newly loaded one.
    LaunchedEffect(detail.cards.size) {
        // Runs on entry and whenever the card count changes, and advances only when a later page
        // exists. Example: there are 10 cards and page 9 is current, so next sets the flag and
        // calls onMore. When 10 more arrive the size is 20, and since 9 < 19 it scrolls to page 10
        // and clears the flag. If a load adds no cards, the key does not change and the flag stays
        // set.
        if (advanceAfterLoad && pagerState.currentPage < detail.cards.lastIndex) {
            pagerState.scrollToPage(pagerState.currentPage + 1)
            advanceAfterLoad = false
        }
    }

    // coerceAtMost keeps the index inside the current list if the pager's page is past its end, so
    // the examples and details below never index out of range.
    val selectedCard = detail.cards[pagerState.currentPage.coerceAtMost(detail.cards.lastIndex)]
    Column(
        verticalArrangement = Arrangement.spacedBy(RepikaSpacing.lg),
    ) {
        SectionHeader("Tarjetas de esta sesión")
        // The total is session.participants, not the number of loaded cards, so with 20 of 50
        // loaded the third page reads "Tarjeta 3 de 50". The polite live region lets screen
        // readers announce each page change without cutting off current speech.
        Text(
            text = "Tarjeta ${pagerState.currentPage + 1} de ${detail.session.participants}",
            modifier = Modifier
                .testTag("history_position")
                .semantics { liveRegion = LiveRegionMode.Polite },
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge,
        )
        Text(
            text = "Desliza para explorar o usa los botones de navegación.",
            style = MaterialTheme.typography.bodySmall,
        )

        val configuration = LocalConfiguration.current
        // About a third of the screen height, kept between 144 and 280 dp. A 640 dp screen gives
        // 204.8 dp, a 400 dp screen is raised to 144 dp and a 1000 dp screen is capped at 280 dp.
        val cardHeight = (configuration.screenHeightDp.dp * 0.32f)
            .coerceIn(144.dp, 280.dp)
        // Pages are keyed by card id, so ids must be unique within detail.cards. The key keeps
        // each page tied to its card when more cards are appended.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .testTag("history_carousel"),
            beyondViewportPageCount = 0,
            pageSpacing = RepikaSpacing.lg,
            verticalAlignment = Alignment.CenterVertically,
            key = { index -> detail.cards[index].id },
        ) { index ->
            val page = detail.cards[index]
            // The key joins the session id and the card id, so the same card seen in two sessions
            // keeps separate saved faces.
            stateHolder.SaveableStateProvider("${detail.session.id}:${page.id}") {
                var face by rememberSaveable { mutableStateOf(FlashcardFace.FRONT) }
                // Blank stored text is replaced by a placeholder. Flipping is disabled while a
                // swipe or an animated scroll runs, so a drag does not also turn the card.
                RepikaFlashcard(
                    front = page.front.ifBlank { "Palabra histórica no disponible" },
                    back = page.back.ifBlank { "Significado histórico no disponible" },
                    face = face,
                    onFaceChange = { face = it },
                    modifier = Modifier.testTag("history_card_${page.id}"),
                    flipEnabled = !pagerState.isScrollInProgress,
                    maxBodyHeight = cardHeight,
                )
            }
        }

        // Goes back one page with an animation. The button is disabled on the first page and
        // during any scroll, so currentPage - 1 is at least 0 when the click runs.
        val previous: @Composable (Modifier) -> Unit = { modifier ->
            OutlinedButton(
                onClick = {
                    scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) }
                },
                modifier = modifier
                    .heightIn(min = RepikaSize.touch)
                    .testTag("history_previous"),
                enabled = pagerState.currentPage > 0 && !pagerState.isScrollInProgress,
                shape = RepikaShapes.control,
            ) {
                Text("Anterior")
            }
        }
        // Enabled only when nothing is loading or scrolling, and either a later loaded card exists
        // or detail.hasMore says more can be fetched.
        val next: @Composable (Modifier) -> Unit = { modifier ->
            OutlinedButton(
                onClick = {
                    if (pagerState.currentPage < detail.cards.lastIndex) {
                        scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
                    } else {
                        // The flag is set before onMore, so the LaunchedEffect above finds it set
                        // when the larger list arrives.
                        advanceAfterLoad = true
                        onMore()
                    }
                },
                modifier = modifier
                    .heightIn(min = RepikaSize.touch)
                    .testTag("history_next"),
                enabled = !loading && !pagerState.isScrollInProgress &&
                    (pagerState.currentPage < detail.cards.lastIndex || detail.hasMore),
                shape = RepikaShapes.control,
            ) {
                Text("Siguiente")
            }
        }

        // BoxWithConstraints exposes the available maxWidth, which decides between a row and a
        // column of buttons.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            val textMeasurer = rememberTextMeasurer()
            val density = LocalDensity.current
            // Width both buttons need side by side; below it they are stacked.
            val requiredWidth = with(density) {
                // The wider of the two measured labels is converted from pixels to dp, doubled,
                // and padded with four page spacings and one lg gap. With a 70 dp label that is
                // 140 dp plus those spacings.
                maxOf(
                    textMeasurer.measure("Anterior", MaterialTheme.typography.labelLarge).size.width,
                    textMeasurer.measure("Siguiente", MaterialTheme.typography.labelLarge).size.width,
                ).toDp()
            } * 2f + RepikaSpacing.page * 4f + RepikaSpacing.lg
            // When narrower than that, the buttons are stacked at full width. Otherwise they share
            // one row equally, with weight 1 each.
            if (maxWidth < requiredWidth) {
                Column(verticalArrangement = Arrangement.spacedBy(RepikaSpacing.sm)) {
                    previous(Modifier.fillMaxWidth())
                    next(Modifier.fillMaxWidth())
                }
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(RepikaSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    previous(Modifier.weight(1f))
                    next(Modifier.weight(1f))
                }
            }
        }

        // Only the card at the current page supplies examples and attempt details, so both change
        // whenever currentPage changes.
        if (selectedCard.examples.isNotEmpty()) {
            Column(
                modifier = Modifier.testTag("history_examples"),
                verticalArrangement = Arrangement.spacedBy(RepikaSpacing.sm),
            ) {
                SectionHeader("Ejemplos de esta tarjeta")
                selectedCard.examples.forEach { example ->
                    Text(
                        text = example,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        // The session's stored zone id is passed so attempt times show in the zone captured with
        // the session.
        HistoricalAttemptDetails(selectedCard, detail.session.zoneId)
        // This button calls onMore without setting advanceAfterLoad, so the pager stays on its
        // current page after the load.
        if (detail.hasMore) {
            MoreResults(
                label = "Cargar más participantes",
                enabled = !loading,
                onClick = onMore,
            )
        }
    }
}

/**
 * Builds the attempt panel for one card. An attempt counts as present when the recorded count
 * reaches it or its logged flag is set. The first attempt needs attemptsRecorded > 0 or
 * firstLogged, and the second needs attemptsRecorded >= 2 or secondLogged.
 */
@Composable
private fun HistoricalAttemptDetails(card: HistoricalCard, zoneId: String) {
    Surface(
        shape = RepikaShapes.control,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(RepikaSpacing.lg)
                .testTag("history_attempt_details"),
            verticalArrangement = Arrangement.spacedBy(RepikaSpacing.md),
        ) {
            SectionHeader("Detalles de la tarjeta seleccionada")
            // A deleted card still renders its stored content, with this note above it.
            if (card.deleted) {
                Text(
                    "Tarjeta eliminada · contenido histórico conservado",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // A one-element list goes through deckLabels, so the card's original deck gets the
            // same fallbacks as the session summary.
            Text(
                deckLabels(listOf(card.originalDeck)),
                style = MaterialTheme.typography.bodySmall,
            )
            // Passing attempted makes a missing result read "No disponible" when an attempt is
            // known, and "Sin evaluar" when none is.
            Text(
                "Primer intento: ${resultLabel(card.firstResult, card.attemptsRecorded > 0 || card.firstLogged)}",
            )
            Text(
                "Método: ${methodLabel(card.firstMethod)} · ${card.firstAt?.let { historyTime(it, zoneId) } ?: "Fecha no disponible"}",
                style = MaterialTheme.typography.bodySmall,
            )
            // Without a second attempt this shows a fixed message instead of a result label. With
            // one, a null result gives "No disponible" because attempted is true.
            Text(
                "Segundo intento: ${
                    if (card.attemptsRecorded < 2 && !card.secondLogged) {
                        "Sin reintento registrado"
                    } else {
                        resultLabel(card.secondResult, true)
                    }
                }",
            )
            // The second method line uses the same condition that produces a second result above.
            if (card.attemptsRecorded >= 2 || card.secondLogged) {
                Text(
                    "Método: ${methodLabel(card.secondMethod)} · ${card.secondAt?.let { historyTime(it, zoneId) } ?: "Fecha no disponible"}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The final result is the second attempt's when one exists, otherwise the first's.
            // With attemptsRecorded 2 and secondResult CORRECT it reads "Recordada" even if the
            // first result was INCORRECT.
            Text(
                "Resultado histórico: ${
                    if (card.attemptsRecorded < 2 && !card.secondLogged) {
                        resultLabel(card.firstResult, card.attemptsRecorded > 0 || card.firstLogged)
                    } else {
                        resultLabel(card.secondResult, true)
                    }
                }",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
            // && binds tighter than ||, so the note shows when a recorded first attempt lacks
            // firstLogged or a recorded second attempt lacks secondLogged. For example,
            // attemptsRecorded 2 with firstLogged true and secondLogged false shows it.
            if (card.attemptsRecorded > 0 && !card.firstLogged ||
                card.attemptsRecorded >= 2 && !card.secondLogged
            ) {
                Text(
                    "Datos de intento parciales; se muestra la información conservada en SessionCard.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
