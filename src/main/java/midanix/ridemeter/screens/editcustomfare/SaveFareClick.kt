/*
 * Click callback that asks the view model to save the current fare.
 */
package midanix.ridemeter.screens.editcustomfare

class SaveFareClick(private val model: EditCustomFareViewModel) : () -> Unit {
    override fun invoke() = model.saveFare()
}
