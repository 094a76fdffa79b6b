/*
 * Lists the two camera modes, overview and following, with no data attached to either.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet

enum class CameraMode {
  OVERVIEW,
  FOLLOWING
}
