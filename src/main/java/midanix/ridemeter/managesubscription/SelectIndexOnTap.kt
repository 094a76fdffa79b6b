package midanix.ridemeter.managesubscription

import androidx.compose.runtime.MutableState

/**
 * Returns a tap handler with the same effect as selectIndexOnClick: it writes the given index into
 * the shared state.
 */
internal fun selectIndexOnTap(selectedIndexMap: MutableState<Int>, subscriptionIndex: Int): () -> Unit = {
    selectedIndexMap.value = subscriptionIndex
}
