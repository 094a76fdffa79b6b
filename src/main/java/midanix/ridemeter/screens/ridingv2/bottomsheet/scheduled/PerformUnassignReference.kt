/*
 * Turns performUnassign on one ScheduledRidingSheetViewModel into a no-argument function value,
 * and each invoke runs it on the receiver captured at construction.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet.scheduled

import kotlin.jvm.internal.FunctionReferenceImpl

internal class PerformUnassignReference(
    receiver: ScheduledRidingSheetViewModel,
) : FunctionReferenceImpl(0, receiver, ScheduledRidingSheetViewModel::class.java, "performUnassign", "performUnassign()V", 0),
    () -> Any? {
    override fun invoke() = (receiver as ScheduledRidingSheetViewModel).performUnassign()
}
