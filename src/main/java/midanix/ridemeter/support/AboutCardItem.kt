/*
 * When invoked as a lazy-list item, renders AboutCard with the SupportViewModel passed to the
 * constructor.
 */
package midanix.ridemeter.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AboutCardItem(
  private val viewModel: SupportViewModel
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    AboutCard(viewModel)
  }
}
