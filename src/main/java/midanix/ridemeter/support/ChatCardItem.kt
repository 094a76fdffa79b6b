/*
 * Renders ChatCard from the SupportViewModel captured at construction when invoked within a
 * lazy-list item.
 */
package midanix.ridemeter.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ChatCardItem(
  private val viewModel: SupportViewModel
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    ChatCard(viewModel)
  }
}
