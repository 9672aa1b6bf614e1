package io.github.quatetix.shared.settings

import androidx.compose.runtime.MutableState

// Selects the given destination when its row is clicked.
internal class SetDestinationAction(
    private val destination: PageDestination,
    private val selectedId: MutableState<String>,
) : () -> Unit {
    /**
     * Writing the state triggers recomposition of every reader, so the radio button for this row
     * becomes the selected one.
     */
    override fun invoke() {
        selectedId.value = destination.id
    }
}
