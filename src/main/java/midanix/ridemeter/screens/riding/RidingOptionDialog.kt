/*
 * Names the dialogs the riding screen can show, and NONE means none is open.
 */
package midanix.ridemeter.screens.riding

enum class RidingOptionDialog {
    NONE, START_WAIT_TIME, GPS_ACCURACY, SURGE, NAVIGATION_SETTINGS, NAVIGATE, LOCATION_HISTORY, STOP_OPTIONS,
}
