/*
 * Turns performCancel on one ScheduledRidingSheetViewModel into a no-argument function value, so
 * the cancel action can be handed on as a callback.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet.scheduled

import kotlin.jvm.internal.FunctionReferenceImpl

internal class PerformCancelReference(
    receiver: ScheduledRidingSheetViewModel,
) : FunctionReferenceImpl(0, receiver, ScheduledRidingSheetViewModel::class.java, "performCancel", "performCancel()V", 0),
    () -> Any? {
    override fun invoke() = (receiver as ScheduledRidingSheetViewModel).performCancel()
}
