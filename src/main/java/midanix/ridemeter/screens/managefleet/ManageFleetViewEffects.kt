/*
 * Lists the one-off effects the manage fleet screen can emit.
 */
package midanix.ridemeter.screens.managefleet

import midanix.ridemeter.screens.base.BaseViewEffect

sealed class ManageFleetViewEffects : BaseViewEffect() {
    /**
     * Carries the join code to share.
     */
    data class ShareJoinCode(val joinCode: String) : ManageFleetViewEffects()
    data object OpenTtsSettings : ManageFleetViewEffects()
}
