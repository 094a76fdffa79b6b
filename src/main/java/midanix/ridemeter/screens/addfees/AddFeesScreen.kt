/*
 * Draws the screen for adding fees to a trip as Compose UI, driven entirely by the `uiState` of an
 * `AddFeesViewModel`. `AddFeesScreen` builds that view model from the trip id and riding mode and
 * passes it to `BaseView`. `BaseView`'s `successContent` draws the quick-fee grid and the list of
 * fees already on the trip, plus at most one dialog chosen by `state.activeDialog`. Each tap, long
 * press, removal and dialog edit is sent straight to a view model method. None of these
 * composables keeps its own state, so what they show changes only when the view model emits a new
 * state.
 */
package midanix.ridemeter.screens.addfees

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyHorizontalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import midanix.ridemeter.R
import midanix.ridemeter.models.RidingMode
import midanix.ridemeter.screens.base.BaseView
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.textfield.MeterFieldType
import midanix.ridemeter.screens.base.uistate.component.textfield.TextFieldFromState
import midanix.ridemeter.screens.base.uistate.component.textfield.TextFieldState

/**
 * `TopAppBar` is an experimental Material3 API, hence the opt-in. `tripId` and `mode` may be null
 * and are handed unchanged to the view model factory.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddFeesScreen(
    tripId: String?,
    mode: RidingMode?,
    onBack: () -> Unit,
    navController: NavController,
) {
    // `viewModel()` returns the same instance for the current ViewModelStoreOwner on every
    // recomposition. The factory and its `tripId`/`incomingMode` arguments only matter when that
    // instance is first created, so new arguments on a later recomposition do not rebuild it.
    val viewModel: AddFeesViewModel = viewModel(
        factory = AddFeesViewModel.Factory(
            tripId = tripId,
            incomingMode = mode
        )
    )
    // `collectAsState` triggers a recomposition for each new `uiState` emission.
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // The toolbar's back arrow goes through `viewModel.onBackPressed()`, while the `onBack`
    // parameter reaches `BaseView` as `onNavigateBack`. Both paths must be kept in mind when
    // changing back handling.
    BaseView(
        testTag = "add_fees_screen",
        viewModel = viewModel,
        navController = navController,
        onNavigateBack = onBack,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.add_fees)) },
                navigationIcon = {
                    val onBack = remember(viewModel) { { viewModel.onBackPressed() } }
                    IconButton(onClick = onBack) {
                        // The auto-mirrored arrow flips direction in right-to-left layouts.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.navigate_up)
                        )
                    }
                }
            )
        },
        successContent = { state ->
            AddFeesContent(state = state, viewModel = viewModel)

            when (val dialog = state.activeDialog) {
                // No active dialog, so only the content is drawn.
                null -> Unit

                is AddFeesDialog.DeleteConfirmationDialog -> {
                    // `remember(viewModel)` keeps the same lambda instances across recompositions,
                    // so the dialog gets stable callbacks. They are rebuilt only if the view model
                    // instance changes.
                    val dismiss = remember(viewModel) { { viewModel.onDialogDismissed() } }
                    val confirm = remember(viewModel) { { viewModel.onDeleteConfirmed() } }
                    // The dialog state object itself is passed in, because the dialog reads both
                    // the fee memo and the loading flag from it.
                    DeleteConfirmationDialog(
                        fee = dialog,
                        onDismiss = dismiss,
                        onDelete = confirm
                    )
                }

                is AddFeesDialog.EditQuickFeeDialog -> {
                    val dismiss = remember(viewModel) { { viewModel.onDialogDismissed() } }
                    val memo = remember(viewModel) { { value: String -> viewModel.onDialogMemoChanged(value) } }
                    // The dialog parses the amount text before calling this, so the view model
                    // only ever receives a Long count of minor units.
                    val amount = remember(viewModel) { { value: Long -> viewModel.onDialogAmountChanged(value) } }
                    val save = remember(viewModel) { { viewModel.onDialogSaveClicked() } }
                    val delete = remember(viewModel) { { viewModel.onDialogDeleteClicked() } }
                    // The currency code comes from `viewModel.fareCurrency` on each recomposition,
                    // not from the view state.
                    EditQuickFeeDialog(
                        dialog = dialog,
                        currencyCode = viewModel.fareCurrency,
                        onDismiss = dismiss,
                        onMemoChanged = memo,
                        onMinorUnitsChanged = amount,
                        onSave = save,
                        onDelete = delete
                    )
                }
            }
        }
    )
}

/**
 * The grid, the fee list and the bottom spacer are three single items of the `LazyColumn`. The fee
 * lists inside are not lazily itemized, so every trip fee is composed at once.
 */
@Composable
private fun AddFeesContent(
    state: AddFeesViewState,
    viewModel: AddFeesViewModel,
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp)
    ) {
        item {
            QuickFeesGrid(
                quickFees = state.quickFees,
                onItemClick = { fee ->
                    // Check if this is the "Add new" item
                    if (fee.dollarAmount == -1.0) {
                        // Every -1.0 test in this file must agree with how the view model builds
                        // the "Add new" entry. If the sentinel changes, the click, long-click and
                        // card-rendering checks all have to change with it.
                        viewModel.onAddNewFeeTapped()
                    } else {
                        // A regular fee is passed whole to the view model, not just its id.
                        viewModel.onQuickFeeTapped(fee)
                    }
                },
                onItemLongClick = { fee ->
                    // Only allow long click on regular fees, not "Add new" item
                    if (fee.dollarAmount != -1.0) {
                        viewModel.onQuickFeeLongPressed(fee)
                    }
                }
            )
        }

        item {
            // Fixed and trip-specific fees arrive as separate lists so the list can draw fixed
            // fees without a remove action. Removal reports only the fee's id.
            TripFeesList(
                tripFees = state.tripFees,
                fixedFees = state.fixedFees,
                onRemoveFee = { feeId ->
                    viewModel.onRemoveTripFee(feeId)
                },
                modifier = Modifier.padding(top = 16.dp)
            )
        }

        item {
            // Adds 16dp of scrollable space after the last fee card.
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

/**
 * A null `quickFee` means a new fee is being created; this picks the title and hides Delete. The
 * memo and amount shown come from the dialog's own fields, not from `quickFee`, so editing an
 * existing fee relies on those fields already holding its values.
 */
@Composable
private fun EditQuickFeeDialog(
    dialog: AddFeesDialog.EditQuickFeeDialog,
    currencyCode: String,
    onDismiss: () -> Unit,
    onMemoChanged: (String) -> Unit,
    onMinorUnitsChanged: (Long) -> Unit,
    onSave: () -> Unit,
    onDelete: () -> Unit,
) {
    val fee = dialog.quickFee
    val isNewFee = fee == null
    val title = if (isNewFee) stringResource(R.string.new_fee) else stringResource(R.string.edit_fee)
    val cancel = stringResource(R.string.cancel)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Disabled while `isLoading` is true, which freezes the memo during a save or
                // delete.
                OutlinedTextField(
                    value = dialog.memo,
                    onValueChange = onMemoChanged,
                    label = { Text(stringResource(R.string.description)) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !dialog.isLoading
                )

                // The field shows the raw minor-unit count as text. Input is parsed with
                // `toLongOrNull`, so anything that is not a whole number in Long range becomes 0:
                // "1250" gives 1250L, while "12.50" or "abc" gives 0L, which then disables Save.
                TextFieldFromState(
                    textFieldState = TextFieldState(
                        testTag = "add_fees_amount_input",
                        value = dialog.amountMinorUnits.toString(),
                        onValueChange = { newValue: String ->
                            onMinorUnitsChanged(newValue.toLongOrNull() ?: 0L)
                        },
                        label = StringWrapper.fromResource(R.string.amount),
                        fieldType = MeterFieldType.CURRENCY,
                        currencyCode = currencyCode,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !dialog.isLoading
                    )
                )
            }
        },
        confirmButton = {
            Button(
                onClick = onSave,
                enabled = !dialog.isLoading && dialog.memo.isNotBlank() && dialog.amountMinorUnits > 0
            ) {
                // Save is enabled only when not loading, the memo has a non-whitespace character
                // and the amount is above zero. For example, memo "  " with amount 500 stays
                // disabled, as does "Toll" with amount 0. While loading, a small spinner replaces
                // the label.
                if (dialog.isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp
                    )
                } else {
                    Text(stringResource(R.string.save))
                }
            }
        },
        dismissButton = {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Delete exists only when an existing quick fee is being edited.
                if (!isNewFee) {
                    TextButton(
                        onClick = onDelete,
                        enabled = !dialog.isLoading
                    ) {
                        Text(stringResource(R.string.delete))
                    }
                }
                TextButton(
                    onClick = onDismiss,
                    enabled = !dialog.isLoading
                ) {
                    Text(cancel)
                }
            }
        }
    )
}

/**
 * A fixed 120dp card. `combinedClickable` separates a short tap from a long press, and the caller
 * decides what each does for the sentinel entry.
 */
@Composable
internal fun QuickFeeCard(
    fee: QuickFee,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    Card(
        modifier = Modifier
            .width(120.dp)
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick
            )
    ) {
        Column(
            modifier = Modifier
                .padding(12.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The sentinel entry shows the "new fee" label. A real fee shows its memo, cut off
            // after two lines.
            Text(
                text = if (fee.dollarAmount == -1.0)
                    stringResource(R.string.new_fee)
                else
                    fee.memo,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                maxLines = 2
            )

            Spacer(modifier = Modifier.height(8.dp))

            if (fee.dollarAmount == -1.0) {
                // For "Add new" item, show a plus icon
                Icon(
                    imageVector = Icons.Filled.Add,
                    contentDescription = stringResource(R.string.add_new_fee),
                    modifier = Modifier.size(24.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            } else {
                // For regular fees, show the amount
                Text(
                    text = fee.formattedAmount,
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Fee count picks the layout. Three or fewer fees give one row 100dp tall, and four or more give
 * two rows 200dp tall. The count includes the "Add new" entry when the state lists it.
 */
@Composable
private fun QuickFeesGrid(
    quickFees: List<QuickFee>,
    onItemClick: (QuickFee) -> Unit,
    onItemLongClick: (QuickFee) -> Unit,
) {
    // A horizontal grid fills each column top to bottom before moving right. So five fees in two
    // rows form columns of 2, 2 and 1, scrolling sideways.
    LazyHorizontalGrid(
        rows = GridCells.Fixed(if (quickFees.size <= 3) 1 else 2),
        modifier = Modifier
            .fillMaxWidth()
            .height(if (quickFees.size <= 3) 100.dp else 200.dp),
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // No item key is given, so cards are tracked by position in the list.
        items(quickFees) { fee ->
            QuickFeeCard(
                fee = fee,
                onClick = { onItemClick(fee) },
                onLongClick = { onItemLongClick(fee) }
            )
        }
    }
}

/**
 * The header is always drawn, even when both lists are empty. Fixed fees always come before trip
 * fees.
 */
@Composable
private fun TripFeesList(
    tripFees: List<TripFee>,
    fixedFees: List<TripFee>,
    onRemoveFee: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
    ) {
        Text(
            text = stringResource(R.string.added_to_trip),
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
        )

        // Fixed fees
        fixedFees.forEach { fee ->
            TripFeeItem(
                fee = fee,
                onRemove = null, // No remove button for fixed fees
                isFixed = true,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
            )
        }

        // Trip-specific fees
        tripFees.forEach { fee ->
            TripFeeItem(
                fee = fee,
                onRemove = { onRemoveFee(fee.id) },
                isFixed = false,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
            )
        }
    }
}

@Composable
private fun TripFeeItem(
    fee: TripFee,
    onRemove: (() -> Unit)?,
    isFixed: Boolean,
    modifier: Modifier = Modifier,
) {
    // A fee counts as pending while an add or a remove is in progress for it.
    val isLoading = fee.isBeingAdded || fee.isBeingRemoved

    // Different alpha values for different states
    val alpha = when {
        // The branches are checked in order, so `isFixed` beats both pending flags. A non-fixed
        // fee flagged as both being added and being removed gets 0.7. The alpha fades only the row
        // contents, not the card behind them.
        isFixed -> 0.6f
        fee.isBeingAdded -> 0.7f
        fee.isBeingRemoved -> 0.6f
        else -> 1f
    }

    Card(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .alpha(alpha),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // `weight(1f)` lets the memo take the free width and pushes the amount and action to
            // the end. Both texts switch to the error color while the fee is being removed.
            Text(
                text = fee.memo,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.weight(1f),
                color = if (fee.isBeingRemoved)
                    MaterialTheme.colorScheme.error
                else
                    MaterialTheme.colorScheme.onSurface
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = fee.formattedAmount,
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (fee.isBeingRemoved)
                        MaterialTheme.colorScheme.error
                    else
                        MaterialTheme.colorScheme.primary
                )

                // Only show remove button or loading indicator for non-fixed fees
                if (!isFixed && onRemove != null) {
                    // A pending fee shows a spinner instead of the remove button, so another
                    // remove cannot be sent until the view model clears its flags. The spinner
                    // uses the error color during removal and the primary color during an add.
                    if (isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            strokeWidth = 2.dp,
                            color = if (fee.isBeingRemoved)
                                MaterialTheme.colorScheme.error
                            else
                                MaterialTheme.colorScheme.primary
                        )
                    } else {
                        // The button is held to 24dp, the same size as the spinner it swaps with,
                        // so the row does not shift between the two.
                        IconButton(
                            onClick = onRemove,
                            modifier = Modifier.size(24.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Close,
                                contentDescription = "Remove fee",
                                modifier = Modifier.size(16.dp),
                                tint = MaterialTheme.colorScheme.error
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The message formats the quick fee's memo into the string resource. While `isLoading` is true,
 * both buttons are disabled and a spinner replaces the Delete label.
 */
@Composable
private fun DeleteConfirmationDialog(
    fee: AddFeesDialog.DeleteConfirmationDialog,
    onDismiss: () -> Unit,
    onDelete: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.delete_fee)) },
        text = {
            Text(
                stringResource(R.string.are_you_sure_you_want_to_delete_fee, fee.quickFee.memo)
            )
        },
        confirmButton = {
            Button(
                onClick = onDelete,
                enabled = !fee.isLoading,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError
                )
            ) {
                if (fee.isLoading) {
                    // The spinner uses `onError` so it stays visible on the error-colored button.
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.onError
                    )
                } else {
                    Text(stringResource(R.string.delete))
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !fee.isLoading
            ) {
                Text(stringResource(R.string.cancel))
            }
        }
    )
}
