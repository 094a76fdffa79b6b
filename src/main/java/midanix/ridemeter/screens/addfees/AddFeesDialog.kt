/*
 * Models the add-fees dialogs: editing a quick fee, which may be null, with memo and amount in
 * minor units, or confirming a deletion, both with a loading flag.
 */
package midanix.ridemeter.screens.addfees

sealed class AddFeesDialog {
    data class EditQuickFeeDialog(
        val quickFee: QuickFee?,
        val memo: String,
        val amountMinorUnits: Long,
        val isLoading: Boolean = false,
    ) : AddFeesDialog()

    data class DeleteConfirmationDialog(
        val quickFee: QuickFee,
        val isLoading: Boolean = false,
    ) : AddFeesDialog()
}
