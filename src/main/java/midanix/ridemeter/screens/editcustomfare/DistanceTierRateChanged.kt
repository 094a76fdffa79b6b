/*
 * Forwards a new rate for the distance tier at the captured index to the view model.
 */
package midanix.ridemeter.screens.editcustomfare

class DistanceTierRateChanged(private val model: EditCustomFareViewModel, private val index: Int) : (Long) -> Unit {
    override fun invoke(value: Long) = model.onDistanceTierRateChanged(index, value)
}
