/*
 * Renders Home as one lazy list built from the study state and deck list it is given. Its only
 * local value is the id of the session whose end dialog is open. Continuing, ending, setting up
 * free practice and retrying the overview go to StudyViewModel; adding a card, opening a deck,
 * starting the daily review and retrying activity go to the callbacks. The review section depends
 * on overview. A null overview shows a loading line. An open session offers continue or end.
 * Otherwise the section shows the recommended count, its deck and a start button.
 */
package dev.melvetix.repika.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import dev.melvetix.repika.domain.DeckSummary
import dev.melvetix.repika.domain.review.ReviewMode
import dev.melvetix.repika.ui.collection.CollectionStyle
import dev.melvetix.repika.ui.collection.DeckCollectionItem
import dev.melvetix.repika.ui.components.PrimaryAction
import dev.melvetix.repika.ui.components.SectionHeader
import dev.melvetix.repika.ui.settings.StudySettingsStatus
import dev.melvetix.repika.ui.study.EndSessionDialog
import dev.melvetix.repika.ui.study.StudyUiState
import dev.melvetix.repika.ui.study.StudyViewModel
import dev.melvetix.repika.ui.theme.RepikaSpacing
import java.util.UUID

/**
 * The Home tab: greeting, the day's review (or the open session to continue or end), quick actions
 * and the last seven days of activity. [bottomPadding] keeps the last item clear of the bottom bar.
 */
@Composable
fun DailyStudyScreen(
    displayName: String,
    decks: List<DeckSummary>,
    state: StudyUiState,
    study: StudyViewModel,
    onAddCard: () -> Unit,
    onOpenDeck: (UUID) -> Unit,
    bottomPadding: Dp,
    activity: RecentActivityState,
    onStartDailyReview: () -> Unit,
    avatar: (@Composable () -> Unit)?,
    onRetryActivity: () -> Unit,
) {
    // A non-null id shows the end-session dialog for that session; both choices set it back to
    // null.
    var ending by remember { mutableStateOf<UUID?>(null) }
    val overview = state.overview
    LazyColumn(
        Modifier.fillMaxSize().testTag("home"),
        contentPadding = PaddingValues(
            start = RepikaSpacing.page,
            top = RepikaSpacing.page,
            end = RepikaSpacing.page,
            bottom = RepikaSpacing.page + bottomPadding,
        ),
        verticalArrangement = Arrangement.spacedBy(CollectionStyle.sectionGap),
    ) {
        item { HomeHeader(displayName, avatar) }
        // With no decks there is nothing to review yet, so the empty panel takes the folio's place.
        if (decks.isEmpty()) item(content = ComposableSingletonsDailyStudyScreenKt.emptyCollectionItem)
        else item {
            StudyFolio {
                SectionHeader("Repaso de hoy")
                StudySettingsStatus(state, study)
                // The error shows alongside whichever review branch applies, with a retry that
                // refreshes the overview.
                state.error?.let {
                    Text(it, Modifier.semantics { liveRegion = LiveRegionMode.Polite }, color = MaterialTheme.colorScheme.error)
                    TextButton(study::refreshOverview, content = ComposableSingletonsDailyStudyScreenKt.retryReviewsLabel)
                }
                val open = overview?.openSession
                when {
                    overview == null -> Text("Consultando repasos…")
                    // An open session comes first: it is continued or ended before new study starts.
                    open != null -> {
                        // The mastered count shows only when the state has one.
                        state.mastered?.let { StudyCount(it, saved = true) }
                        // Both session actions are disabled while the view model is busy, so a
                        // second continue or end cannot start mid-call.
                        PrimaryAction("Continuar repaso", { study.continueSession(open.id) }, enabled = !state.busy)
                        TextButton({ ending = open.id }, enabled = !state.busy, content = ComposableSingletonsDailyStudyScreenKt.finishOrAbandonLabel)
                    }
                    else -> {
                        // overview is non-null in this branch, since the first branch took the
                        // null case.
                        StudyCount(overview.recommendedCardCount)
                        // The recommended deck shows only if it is in the given deck list; an
                        // unknown id shows nothing.
                        decks.firstOrNull { it.deck.id == overview.recommendedDeckId }?.let { summary ->
                            DeckCollectionItem(summary, { onOpenDeck(summary.deck.id) })
                        }
                        // Starting needs at least one due card and loaded settings. With a count
                        // of 0, only the free-practice hint shows.
                        if (overview.recommendedCardCount > 0) {
                            PrimaryAction("Empezar repaso de hoy", onStartDailyReview, enabled = state.settings != null && !state.busy)
                        } else {
                            Text("No hay repasos pendientes hoy. Puedes practicar libremente.", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
        // Free practice covers every deck's id. It is offered only with loaded settings and no
        // open session, and an overview still null counts as having no open session.
        item {
            QuickActionsSection(
                decks.sumOf { it.cardCount },
                !state.busy,
                onAddCard,
                { study.setup(ReviewMode.FREE, decks.map { it.deck.id }) },
                state.settings != null && overview?.openSession == null,
            )
        }
        // Activity loads and retries on its own, apart from the review overview.
        item { RecentActivitySection(activity, onRetryActivity) }
    }
    // Both choices close the dialog before finish runs, as in the deck's study section.
    ending?.let { id ->
        EndSessionDialog(state.busy, { ending = null }) { discard ->
            ending = null
            study.finish(id, discard)
        }
    }
}
