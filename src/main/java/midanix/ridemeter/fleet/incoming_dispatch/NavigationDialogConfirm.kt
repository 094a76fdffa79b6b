/*
 * Callback that runs the stored confirmNavigation function on each call.
 */
package midanix.ridemeter.fleet.incoming_dispatch

internal class NavigationDialogConfirm(
    private val confirmNavigation: () -> Unit,
) : () -> Unit {
    public override fun invoke(): Unit = confirmNavigation.invoke()
}
