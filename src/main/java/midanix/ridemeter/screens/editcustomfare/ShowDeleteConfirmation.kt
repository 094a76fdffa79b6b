/*
 * Click callback that asks the view model to show the delete confirmation dialog.
 */
package midanix.ridemeter.screens.editcustomfare

class ShowDeleteConfirmation(private val model: EditCustomFareViewModel) : () -> Unit {
    override fun invoke() {
        model.showDeleteConfirmationDialog()
    }
}
