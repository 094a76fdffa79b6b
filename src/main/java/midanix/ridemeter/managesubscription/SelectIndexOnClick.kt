package midanix.ridemeter.managesubscription

import androidx.compose.runtime.MutableState

/**
 * Returns a click handler that writes the given index into the shared state, which marks that
 * option as selected.
 */
internal fun selectIndexOnClick(selectedIndexMap: MutableState<Int>, subscriptionIndex: Int): () -> Unit = {
    selectedIndexMap.value = subscriptionIndex
}
