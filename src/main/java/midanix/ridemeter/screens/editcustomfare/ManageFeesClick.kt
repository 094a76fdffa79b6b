/*
 * Click callback that tells the view model the manage-fees action was triggered.
 */
package midanix.ridemeter.screens.editcustomfare

class ManageFeesClick(private val receiver: EditCustomFareViewModel) : () -> Unit {
    override fun invoke() = receiver.onManageFeesClicked()
}
