/*
 * Lists the option kinds that OptionItemState maps to an icon, label and colors.
 */
package midanix.ridemeter.screens.base.uistate.component.optionitem

enum class OptionItemType {
    CALL,
    CHAT,
    CALENDAR,
    UNASSIGN_SCHEDULED,
    CANCEL_SCHEDULED,
    COMPLETE_SCHEDULED,
    FEES,
    SURGE,
    GPS_ACCURACY,
    BASE_FARE,
    NAVIGATION_SETTINGS
}
