/*
 * Forwards each edited fare name unchanged to the view model.
 */
package midanix.ridemeter.screens.editcustomfare

class FareNameChanged(private val receiver: EditCustomFareViewModel) : (String) -> Unit {
    override fun invoke(name: String) = receiver.onFareNameChanged(name)
}
