/*
 * Single shared callback instance whose every call does nothing and returns Unit.
 */
package midanix.ridemeter.fleet.incoming_dispatch

internal object NavigationDialogNoOp : () -> Unit {
    public override fun invoke(): Unit = Unit
}
