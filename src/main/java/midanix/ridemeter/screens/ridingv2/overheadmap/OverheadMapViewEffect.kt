/*
 * Defines the map screen's effects; its one effect pairs a camera update with an animation
 * duration defaulting to 1000.
 */
package midanix.ridemeter.screens.ridingv2.overheadmap

import com.google.android.gms.maps.CameraUpdate

import midanix.ridemeter.screens.base.BaseViewEffect

sealed class OverheadMapViewEffect : BaseViewEffect() {
    data class AnimateGoogleMapCamera(val cameraUpdate: CameraUpdate, val duration: Int = 1000) : OverheadMapViewEffect()
}
