/*
 * When clicked, deletes the distance tier at the captured index through the view model.
 */
package midanix.ridemeter.screens.editcustomfare

class DeleteDistanceTierClick(private val model: EditCustomFareViewModel, private val index: Int) : () -> Unit {
    override fun invoke() = model.onDeleteDistanceTierClicked(index)
}
