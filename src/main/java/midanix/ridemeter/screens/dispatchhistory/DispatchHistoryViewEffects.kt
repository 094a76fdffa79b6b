/*
 * Defines the one-shot effects the dispatch history screen can emit; the only one asks to open a
 * dispatch's detail screen.
 */
package midanix.ridemeter.screens.dispatchhistory

import midanix.ridemeter.screens.base.BaseViewEffect

sealed class DispatchHistoryViewEffects : BaseViewEffect() {
  data class NavigateToDispatchDetailScreen(val dispatchId: String) : DispatchHistoryViewEffects()
}
