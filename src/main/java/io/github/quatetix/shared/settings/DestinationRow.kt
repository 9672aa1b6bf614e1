/*
 * Shows one destination as a lazy-list row: it takes the item at the given index and draws a radio
 * button and the label across the full width. The row is selected when destinationState holds this
 * destination's id. A tap on the row goes to SetDestinationAction, and a tap on the radio button
 * goes to SetDestinationRadioAction. Both handlers share the same MutableState.
 */
package io.github.quatetix.shared.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Renders one selectable destination row; rows are disabled while saving.
class DestinationRow(
    private val items: List<PageDestination>,
    private val destinationState: MutableState<String>,
    private val savingState: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must be inside items, or the lookup throws IndexOutOfBoundsException.
        val destination = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    enabled = !savingState.value,
                    onClick = remember(destinationState, destination) {
                        // Keyed on destinationState and destination, so recomposition reuses the
                        // handler object and only a different row or state gets a new one.
                        SetDestinationAction(destination, destinationState)
                    },
                )
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(
                selected = destinationState.value == destination.id,
                onClick = remember(destinationState, destination) {
                    SetDestinationRadioAction(destination, destinationState)
                },
                enabled = !savingState.value,
            )
            Text(
                text = destination.label,
                modifier = Modifier.weight(1.0f),
            )
        }
    }
}
