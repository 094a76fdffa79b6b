/*
 * Runs the supplied dismiss callback each time it is invoked.
 */
package midanix.ridemeter.receipt

internal class DismissAction(
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDismiss()
    }
}
