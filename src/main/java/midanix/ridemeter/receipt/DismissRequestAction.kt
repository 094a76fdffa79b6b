/*
 * Wraps a dismiss-request callback and calls it with no arguments.
 */
package midanix.ridemeter.receipt

internal class DismissRequestAction(
    private val onDismissRequest: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDismissRequest()
    }
}
