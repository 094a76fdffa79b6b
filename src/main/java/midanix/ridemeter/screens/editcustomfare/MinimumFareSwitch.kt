/*
 * Switch callback that calls the view model's minimum-fare toggle on each change.
 */
package midanix.ridemeter.screens.editcustomfare

class MinimumFareSwitch(private val model: EditCustomFareViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = model.toggleMinimumFareEnabled()
}
