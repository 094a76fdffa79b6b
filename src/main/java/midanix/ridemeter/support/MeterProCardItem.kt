/*
 * Renders MeterProCard as a lazy-list item each time it is invoked, using the flag and controller
 * captured at construction.
 */
package midanix.ridemeter.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

internal class MeterProCardItem(
  private val isMeterProEnabled: Boolean,
  private val navHostController: NavHostController
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    MeterProCard(isMeterProEnabled, navHostController)
  }
}
