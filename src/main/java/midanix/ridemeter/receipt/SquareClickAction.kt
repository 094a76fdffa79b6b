/*
 * Runs the supplied Square click callback whenever the action is invoked.
 */
package midanix.ridemeter.receipt

internal class SquareClickAction(
    private val onSquareClicked: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSquareClicked()
    }
}
