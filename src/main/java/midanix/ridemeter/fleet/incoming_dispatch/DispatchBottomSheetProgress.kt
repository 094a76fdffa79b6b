/*
 * Returns the progress value fixed at construction, the same Float on every call.
 */
package midanix.ridemeter.fleet.incoming_dispatch

internal class DispatchBottomSheetProgress(
    private val progress: Float,
) : () -> Float {
    public override fun invoke(): Float = progress
}
