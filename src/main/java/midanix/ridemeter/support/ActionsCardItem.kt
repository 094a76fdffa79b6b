/*
 * Invoked like a function inside a lazy-list item, it renders ActionsCard with the captured
 * SupportViewModel.
 */
package midanix.ridemeter.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ActionsCardItem(
  private val viewModel: SupportViewModel
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    ActionsCard(viewModel)
  }
}
