/*
 * Shows a modal settings dialog built from a SettingDialogConfig, choosing among text entry,
 * whole-number currency entry, single-choice list or caller-supplied content by the config's
 * subtype. Each dialog keeps its draft value in local remembered state and passes it out only
 * through the config's callbacks when the user confirms or picks a row. Closing is always left to
 * the caller: every button and outside tap ends in onDismiss or a value callback, and the dialog
 * stays shown until the caller stops composing it. SelectionDialog is public and can be used
 * without a config.
 */
package midanix.ridemeter.common.settingdialog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.textfield.MeterFieldType
import midanix.ridemeter.screens.base.uistate.component.textfield.TextFieldFromState
import midanix.ridemeter.screens.base.uistate.component.textfield.TextFieldState

@Composable
fun <T> SettingDialog(config: SettingDialogConfig<T>) {
    // The when covers the four subtypes routed here; a config of another subtype would need its
    // own branch, or the compiler rejects the when if the type is sealed.
    when (config) {
        is SettingDialogConfig.TextInput -> TextInputDialog(config)
        is SettingDialogConfig.CurrencyInput -> CurrencyInputDialog(config)
        is SettingDialogConfig.Custom -> AlertDialog(
            onDismissRequest = config.onDismiss,
            confirmButton = config.confirmButton
                ?: {
                    // Used only when the config gives no confirmButton: the fallback button just
                    // calls onDismiss and carries no value.
                    TextButton(onClick = config.onDismiss) {
                        // Label bodies are shared composables that take the RowScope of the
                        // enclosing button.
                        CustomConfirmLabel()
                    }
                },
            modifier = Modifier.padding(
                vertical = 32.dp,
                horizontal = 0.dp,
            ),
            dismissButton = config.dismissButton,
            title = {
                Text(config.title)
            },
            text = config.content,
        )

        is SettingDialogConfig.ListSelection -> SelectionDialog(
            title = config.title,
            items = config.items,
            selectedItem = config.selectedItem,
            onItemSelected = config.onItemSelected,
            onDismiss = config.onDismiss,
            isItemEqual = config.isItemEqual,
        )
    }
}

/**
 * Holds the amount as a Long and shows it through the currency field type, so formatting by
 * currencyCode is left to TextFieldFromState.
 */
@Composable
private fun CurrencyInputDialog(
    input: SettingDialogConfig.CurrencyInput,
) {
    // remember has no key, so a new initialValue after first composition is ignored while the
    // dialog stays shown.
    var valueState by remember { mutableStateOf(input.initialValue) }
    AlertDialog(
        onDismissRequest = input.onDismiss,
        confirmButton = {
            FilledTonalButton(onClick = { input.onValueConfirmed(valueState) }) {
                CurrencyConfirmLabel()
            }
        },
        modifier = Modifier.padding(32.dp),
        dismissButton = {
            TextButton(onClick = input.onDismiss) {
                CurrencyDismissLabel()
            }
        },
        title = { Text(input.title) },
        text = {
            Column {
                // The field round-trips through Long: input that does not parse, including empty
                // text, becomes 0 and the field then shows "0". For example "12a" gives 0L, while
                // "1250" stays 1250.
                TextFieldFromState(
                    TextFieldState(
                        testTag = "currency_input",
                        value = valueState.toString(),
                        onValueChange = { newValue ->
                            valueState = newValue.toLongOrNull() ?: 0L
                        },
                        label = StringWrapper.fromString(input.label),
                        fieldType = MeterFieldType.CURRENCY,
                        currencyCode = input.currencyCode,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 16.dp),
                        isError = input.errorMessage != null,
                        errorMessage = input.errorMessage?.let { StringWrapper.fromString(it) },
                    ),
                )
            }
        },
    )
}

/**
 * Selection takes effect as soon as a row is tapped via onItemSelected; the single button only
 * dismisses. isItemEqual lets callers match items by something other than equals.
 */
@Composable
fun <T> SelectionDialog(
    title: String,
    items: List<SelectionItem<T>>,
    selectedItem: T,
    onItemSelected: (T) -> Unit,
    onDismiss: () -> Unit,
    isItemEqual: (T, T) -> Boolean = { a, b -> a == b },
) {
    // Shared with the LazyColumn below so the effect can move the list to the selected row.
    val lazyListState = rememberLazyListState()

    // Keyed only on selectedItem: the scroll runs when the dialog first composes and again
    // whenever the selection changes, but not when only items change.
    LaunchedEffect(selectedItem) {
        // Finds the first matching row; with items [a, b, c] and c selected the index is 2 and the
        // list jumps there.
        val index = items.indexOfFirst { isItemEqual(it.value, selectedItem) }
        // indexOfFirst gives -1 when no item matches, and the list then keeps its current
        // position.
        if (index >= 0) {
            lazyListState.scrollToItem(index)
        }
    }

    // The confirm slot holds the only button, wired to onDismiss, and dismissButton is null so no
    // second button appears.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                SelectionDismissLabel()
            }
        },
        modifier = Modifier.padding(32.dp),
        dismissButton = null,
        title = { Text(title) },
        text = {
            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                state = lazyListState,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Rows are built by index so SelectionItemContent reads the item itself from the
                // list.
                items(items.size) { index ->
                    SelectionItemContent(
                        index = index,
                        items = items,
                        isItemEqual = isItemEqual,
                        selectedItem = selectedItem,
                        onItemSelected = onItemSelected,
                    )
                }
            }
        },
    )
}

/**
 * The confirmed value is always the raw field text as a String; any parsing or checking is left to
 * onValueConfirmed, whose result can come back as errorMessage.
 */
@Composable
private fun <T> TextInputDialog(
    input: SettingDialogConfig.TextInput<T>,
) {
    // Kept as TextFieldValue, not String, so cursor and selection survive recomposition; like the
    // currency dialog it is not reset when initialValue changes.
    var textFieldValueState by remember {
        mutableStateOf(TextFieldValue(input.initialValue))
    }
    AlertDialog(
        onDismissRequest = input.onDismiss,
        confirmButton = {
            FilledTonalButton(onClick = { input.onValueConfirmed(textFieldValueState.text) }) {
                TextInputConfirmLabel()
            }
        },
        modifier = Modifier.padding(32.dp),
        dismissButton = {
            TextButton(onClick = input.onDismiss) {
                TextInputDismissLabel()
            }
        },
        title = { Text(input.title) },
        text = {
            Column {
                // Only the outlined variant gets full width and top padding; both variants share
                // error, transformation and keyboard settings.
                if (input.isOutlined) {
                    OutlinedTextField(
                        value = textFieldValueState,
                        onValueChange = { textFieldValueState = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 16.dp),
                        label = { Text(input.label) },
                        supportingText = input.errorMessage?.let { error ->
                            {
                                // supportingText is null when there is no error, so no space is
                                // reserved below the field.
                                Text(
                                    error,
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }
                        },
                        isError = input.errorMessage != null,
                        visualTransformation = input.visualTransformation,
                        keyboardOptions = KeyboardOptions(keyboardType = input.keyboardType),
                    )
                } else {
                    // Same wiring as the outlined field, but with default width and no top
                    // padding.
                    TextField(
                        value = textFieldValueState,
                        onValueChange = { textFieldValueState = it },
                        label = { Text(input.label) },
                        supportingText = input.errorMessage?.let { error ->
                            {
                                Text(
                                    error,
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }
                        },
                        isError = input.errorMessage != null,
                        visualTransformation = input.visualTransformation,
                        keyboardOptions = KeyboardOptions(keyboardType = input.keyboardType),
                    )
                }

                // Optional reset action; it also puts the field text back to "1.0".
                if (input.resetButtonText != null && input.onResetClicked != null) {
                    // Both reset fields must be non-null for the button to appear.
                    TextButton(
                        onClick = {
                            input.onResetClicked.invoke()
                            textFieldValueState = TextFieldValue("1.0")
                        },
                        modifier = Modifier.padding(
                            top = 8.dp,
                        ),
                    ) {
                        // onResetClicked runs before the field text is replaced.
                        Text(input.resetButtonText)
                    }
                }
            }
        },
    )
}

// Button labels of the dialogs above, each one of the shared lambdas in
// ComposableSingletonsSettingDialogKt.
@Composable
private fun RowScope.CustomConfirmLabel() = ComposableSingletonsSettingDialogKt.textButtonOkLine143(this)

/**
 * Each label helper only forwards the button's RowScope to its shared label body.
 */
@Composable
private fun RowScope.CurrencyConfirmLabel() = ComposableSingletonsSettingDialogKt.filledTonalSetLine214(this)

@Composable
private fun RowScope.CurrencyDismissLabel() = ComposableSingletonsSettingDialogKt.textButtonCancelLine219(this)

@Composable
private fun RowScope.TextInputConfirmLabel() = ComposableSingletonsSettingDialogKt.filledTonalSetLine260(this)

@Composable
private fun RowScope.TextInputDismissLabel() = ComposableSingletonsSettingDialogKt.textButtonCancelLine265(this)

@Composable
private fun RowScope.SelectionDismissLabel() = ComposableSingletonsSettingDialogKt.textButtonCancelLine336(this)

/**
 * One row of the selection list: a radio button that is on for the item equal to selectedItem,
 * the title and the optional subtitle. A tap anywhere on the row selects the item.
 */
@Composable
private fun <T> SelectionItemContent(
    index: Int,
    items: List<SelectionItem<T>>,
    isItemEqual: (T, T) -> Boolean,
    selectedItem: T,
    onItemSelected: (T) -> Unit,
) {
    // index comes from items(items.size), so it is always within the list.
    val item = items[index]
    // The row and the radio button both call onItemSelected with the same value, so either tap
    // gives the same result; tapping the already selected row still calls it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onItemSelected(item.value) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // On when isItemEqual matches; with a custom isItemEqual more than one row could show as
        // selected.
        RadioButton(
            selected = isItemEqual(item.value, selectedItem),
            onClick = { onItemSelected(item.value) },
        )
        Column {
            Text(item.title, style = MaterialTheme.typography.bodyLarge)
            // The subtitle line is left out entirely when subtitle is null.
            item.subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
