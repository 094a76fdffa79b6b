/*
 * Click callback that calls the same minimum-fare toggle on the view model.
 */
package midanix.ridemeter.screens.editcustomfare

class MinimumFareToggleClick(private val model: EditCustomFareViewModel) : () -> Unit {
    override fun invoke() = model.toggleMinimumFareEnabled()
}
