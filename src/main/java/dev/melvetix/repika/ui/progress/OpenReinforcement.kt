/*
 * Callback bound to one card; each call passes that card's id to openReinforcement.
 */
package dev.melvetix.repika.ui.progress

import dev.melvetix.repika.domain.progress.CardProgress

internal class OpenReinforcement(private val vm: ProgressViewModel, private val card: CardProgress) : () -> Unit {
    override fun invoke() {
        vm.openReinforcement(card.id)
    }
}
