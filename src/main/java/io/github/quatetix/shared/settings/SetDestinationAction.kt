package io.github.quatetix.shared.settings

import androidx.compose.runtime.MutableState

// Selects the given destination when its row is clicked.
internal class SetDestinationAction(
    private val row: PageDestination,
    private val destination: MutableState<String>,
) : () -> Unit {
    /**
     * Writing the state triggers recomposition of every reader, so the radio button for this row
     * becomes the selected one.
     */
    override fun invoke() {
        destination.value = row.id
    }
}
