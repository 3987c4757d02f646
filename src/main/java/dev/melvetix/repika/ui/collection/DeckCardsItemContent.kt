/*
 * Draws one flashcard entry of a lazy list. The entry at a given index becomes a full-width
 * elevated card showing the card's front text and an "Abrir tarjeta" label. A tap hands the card's
 * id to the view model's openCard.
 */
package dev.melvetix.repika.ui.collection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.melvetix.repika.domain.Flashcard
import dev.melvetix.repika.ui.theme.RepikaTextStyles

internal class DeckCardsItemContent(private val items: List<Any>, private val vm: CollectionViewModel) {
    /**
     * Matches the (scope, index) shape of lazy list item content. The scope is unused, and the
     * index goes straight to item.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = item(itemIndex = index)
    @Composable
    fun item(itemIndex: Int) {
                        // Every entry of items must be a Flashcard, or the cast throws. An index
                        // outside 0 until items.size also throws.
                        val card = items[itemIndex] as Flashcard
                        // The click lambda captures this card, so a tap always opens the card
                        // shown at that index.
                        ElevatedCard(
                            onClick = { vm.openCard(card.id) },
                            modifier = Modifier
                                .fillMaxWidth(),
                            shape = CollectionStyle.paperShape,
                            colors = CardDefaults.elevatedCardColors(
                                containerColor = MaterialTheme.colorScheme.surface,
                            ),
                        ) {
                            Column(
                                modifier = Modifier
                                    .padding(24.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                Text(card.frontText, style = RepikaTextStyles.flashcardPreview)
                                Text(
                                    text = "Abrir tarjeta",
                                    color = MaterialTheme.colorScheme.primary,
                                )
                            }
                        }
    }
}
