/*
 * Callback that runs the stored dismissNavigationDialog function on each call.
 */
package midanix.ridemeter.fleet.incoming_dispatch

internal class NavigationDialogDismiss(
    private val dismissNavigationDialog: () -> Unit,
) : () -> Unit {
    public override fun invoke(): Unit = dismissNavigationDialog.invoke()
}
