/*
 * Names which settings dialog SettingsUiState.settingDialog shows, defaulting to NONE.
 */
package midanix.ridemeter.screens.settings

enum class SettingsDialogState {
    /**
     * No dialog is shown.
     */
    NONE,
    NIGHT_MODE,
    DISTANCE_UNIT,
    SURGE,
    WAIT_TIME_FEE,
    GPS_ACCURACY,
    CURRENCY,
    ENVIRONMENT,
    FEEDBACK,
    REMOTE_CONFIG_OVERRIDE,
    NAVIGATION_SETTINGS,
}
