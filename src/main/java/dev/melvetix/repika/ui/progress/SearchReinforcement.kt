/*
 * Callback that forwards each search query string to searchReinforcement unchanged.
 */
package dev.melvetix.repika.ui.progress

internal class SearchReinforcement(private val vm: ProgressViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        vm.searchReinforcement(query)
    }
}
