/*
 * Runs the supplied Venmo click callback whenever the action is invoked.
 */
package midanix.ridemeter.receipt

internal class VenmoClickAction(
    private val onVenmoClicked: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onVenmoClicked()
    }
}
