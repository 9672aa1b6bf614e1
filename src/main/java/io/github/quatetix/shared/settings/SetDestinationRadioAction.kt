package io.github.quatetix.shared.settings

import androidx.compose.runtime.MutableState

// Selects the given destination when its radio button is clicked.
internal class SetDestinationRadioAction(
    private val destination: PageDestination,
    private val selectedId: MutableState<String>,
) : () -> Unit {
    /**
     * Same effect as the row click; both paths store the id, keeping selection consistent.
     */
    override fun invoke() {
        selectedId.value = destination.id
    }
}
