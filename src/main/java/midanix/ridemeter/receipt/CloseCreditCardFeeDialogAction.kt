/*
 * Closes the dialog by passing false to the supplied open-state setter.
 */
package midanix.ridemeter.receipt

internal class CloseCreditCardFeeDialogAction(private val setIsDialogOpen: (Boolean) -> Unit) :
    () -> Unit {
    override fun invoke() {
        setIsDialogOpen(false)
    }
}
