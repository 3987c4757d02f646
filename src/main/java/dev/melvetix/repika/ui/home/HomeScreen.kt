/*
 * Renders the home screen as one scrolling lazy list, no wider than 680 dp, built only from its
 * parameters. It shows a greeting, then either a deck and card summary or a prompt to create a
 * first deck, then add-card and show-decks buttons, a study-actions slot the caller supplies, and
 * up to three recently updated decks. Every interaction goes back out through callbacks, so the
 * screen keeps no state of its own. The card total and the recent list are recomputed from decks
 * on each recomposition.
 */
package dev.melvetix.repika.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.melvetix.repika.domain.DeckSummary
import dev.melvetix.repika.ui.collection.CollectionStyle
import dev.melvetix.repika.ui.collection.DeckCollectionItem
import dev.melvetix.repika.ui.collection.cardCountLabel
import dev.melvetix.repika.ui.components.ProfileGreeting

import java.util.UUID

/**
 * The default studyActions shows one emphasized button whose onClick does nothing, so a caller
 * must pass its own slot for that button to act.
 */
@Composable
fun HomeScreen(
    displayName: String,
    onDecks: () -> Unit = {},
    onAddCard: (() -> Unit)? = null,
    decks: List<DeckSummary> = emptyList(),
    onOpenDeck: (UUID) -> Unit = {},
    studyActions: @Composable () -> Unit = {
        PrimaryCircularActionButton(
            tooltip = "30 nuevas",
            icon = Icons.Outlined.AutoAwesome,
            contentDescription = "Nuevas",
            onClick = {},
            emphasized = true,
            contentPadding = PaddingValues(0.dp),
            iconSize = 28.dp,
        )
    },
) {
    // Adds up cardCount across all decks; an empty list gives 0, and a zero total with decks
    // present selects the add-first-card message below.
    val totalCards = decks.sumOf { it.cardCount }
    // Sorts by updatedAt, newest first, and keeps at most three, so two decks yield just two rows.
    val recent = decks.sortedByDescending { it.deck.updatedAt }.take(3)
    LazyColumn(
        modifier = Modifier
            .widthIn(max = 680.dp)
            .fillMaxSize(),
        contentPadding = PaddingValues(CollectionStyle.pagePadding),
        verticalArrangement = Arrangement.spacedBy(CollectionStyle.sectionGap),
    ) {
        item {
            ProfileGreeting(displayName)
        }
        // With no decks, only the create-first-deck prompt appears and the count header is
        // skipped.
        if (decks.isEmpty()) {
            item {
                Text("Crea tu primer mazo")
            }
        } else {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Uses the singular "mazo" only for exactly one deck; for example, 3 decks
                    // holding 12 cards read "3 mazos · " followed by cardCountLabel(12).
                    Text(
                        "${decks.size} ${if (decks.size == 1) "mazo" else "mazos"} · ${cardCountLabel(totalCards)}",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        if (totalCards == 0) "Tus mazos ya tienen un lugar. Añade la primera tarjeta."
                        else "Cada tarjeta guarda algo que quieres recordar.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The button is disabled when onAddCard is null, and the ?.invoke keeps onClick
                // from failing in that case.
                Button(
                    onClick = { onAddCard?.invoke() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp),
                    enabled = onAddCard != null,
                    shape = CollectionStyle.controlShape,
                ) { Text("Añadir tarjeta") }
                OutlinedButton(
                    onClick = onDecks,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    shape = CollectionStyle.controlShape,
                ) { Text("Mostrar mazos") }
            }
        }
        item {
            studyActions()
        }
        // The heading and its rows are emitted together, so an empty recent list leaves no heading
        // on its own.
        if (recent.isNotEmpty()) {
            item {
                Text(
                    "Recientes",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Keys each row by its deck id string so Compose keeps row identity when the order
            // changes; the lazy list rejects repeated keys, so ids must be distinct.
            items(
                recent,
                key = { summary -> summary.deck.id.toString() },
            ) { summary ->
                DeckCollectionItem(
                    summary = summary,
                    onClick = { onOpenDeck(summary.deck.id) },
                )
            }
        }
    }
}
