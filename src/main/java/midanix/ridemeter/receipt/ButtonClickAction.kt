/*
 * Wraps a button click callback so it runs when invoked.
 */
package midanix.ridemeter.receipt

internal class ButtonClickAction(
    private val onButtonClicked: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onButtonClicked()
    }
}
