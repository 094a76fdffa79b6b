/*
 * Forwards each new minimum fare amount to the view model's handler.
 */
package midanix.ridemeter.screens.editcustomfare

class MinimumFareChanged(private val receiver: EditCustomFareViewModel) : (Long) -> Unit {
    override fun invoke(value: Long) = receiver.onMinimumFareChanged(value)
}
