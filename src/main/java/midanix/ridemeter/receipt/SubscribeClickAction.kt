/*
 * Calls the subscribe click callback it was constructed with.
 */
package midanix.ridemeter.receipt

internal class SubscribeClickAction(
    private val onSubscribeClick: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSubscribeClick()
    }
}
