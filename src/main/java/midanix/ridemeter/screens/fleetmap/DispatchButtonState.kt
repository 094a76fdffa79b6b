/*
 * Two states of the dispatch button: START before a place is picked, CANCEL after.
 */
package midanix.ridemeter.screens.fleetmap

enum class DispatchButtonState {
    START,
    CANCEL
}
