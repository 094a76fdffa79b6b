/*
 * Lists the outcomes a settings dialog reports: saved, dismissed, or one of two message-carrying
 * failures.
 */
package midanix.ridemeter.common.settingdialog

sealed class SettingDialogEvent {
    data object SettingSaved : SettingDialogEvent()
    data object DialogDismissed : SettingDialogEvent()
    data class ValidationError(val message: String) : SettingDialogEvent()
    data class Error(val message: String) : SettingDialogEvent()
}
