/*
 * Describes the kinds of settings dialog a caller can request as one sealed hierarchy, so a `when`
 * over it must handle every variant. Each variant carries a title and an `onDismiss` callback,
 * plus its own input data and a callback that returns the chosen value.
 */
package midanix.ridemeter.common.settingdialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation

sealed class SettingDialogConfig<out T> {

    data class Custom<T>(
        val title: String,
        val onDismiss: () -> Unit,
        val content: @Composable () -> Unit,
        val confirmButton: (@Composable () -> Unit)? = null,
        val dismissButton: (@Composable () -> Unit)? = null,
    ) : SettingDialogConfig<T>()

    /**
     * The amount is a `Long` both in and out. `errorMessage` has no default, so callers must pass
     * null explicitly.
     */
    data class CurrencyInput(
        val title: String,
        val onDismiss: () -> Unit,
        val initialValue: Long,
        val currencyCode: String,
        val label: String,
        val onValueConfirmed: (Long) -> Unit,
        val errorMessage: String?,
    ) : SettingDialogConfig<Long>()

    /**
     * The confirmed value comes back as a raw `String` whatever `T` is, so any parsing is left to
     * `onValueConfirmed`.
     */
    data class TextInput<T>(
        val title: String,
        val onDismiss: () -> Unit,
        val initialValue: String,
        val label: String,
        val keyboardType: KeyboardType = KeyboardType.Text,
        val visualTransformation: VisualTransformation = VisualTransformation.None,
        val onValueConfirmed: (String) -> Unit,
        val isOutlined: Boolean = true,
        val errorMessage: String? = null,
        val resetButtonText: String? = null,
        val onResetClicked: (() -> Unit)? = null,
    ) : SettingDialogConfig<T>()

    /**
     * `selectedItem` and `onItemSelected` share the element type of `items`.
     */
    data class ListSelection<T>(
        val title: String,
        val onDismiss: () -> Unit,
        val items: List<SelectionItem<T>>,
        val selectedItem: T,
        val onItemSelected: (T) -> Unit,
        val isItemEqual: (item1: T, item2: T) -> Boolean,
    ) : SettingDialogConfig<T>()
}
