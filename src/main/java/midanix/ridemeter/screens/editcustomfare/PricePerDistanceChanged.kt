/*
 * Forwards each new price per distance value to the view model.
 */
package midanix.ridemeter.screens.editcustomfare

class PricePerDistanceChanged(private val receiver: EditCustomFareViewModel) : (Long) -> Unit {
    override fun invoke(value: Long) = receiver.onPricePerDistanceChanged(value)
}
