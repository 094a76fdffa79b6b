/*
 * Sole join-fleet view effect; the dialog handles it by calling onJoinSuccess.
 */
package midanix.ridemeter.screens.joinfleet

import midanix.ridemeter.screens.base.BaseViewEffect

sealed class JoinFleetViewEffectV2 : BaseViewEffect() {
    data object JoinFleetSuccess : JoinFleetViewEffectV2()
}
