/*
 * Runs the supplied PayPal click callback whenever the action is invoked.
 */
package midanix.ridemeter.receipt

internal class PayPalClickAction(
    private val onPayPalClicked: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onPayPalClicked()
    }
}
