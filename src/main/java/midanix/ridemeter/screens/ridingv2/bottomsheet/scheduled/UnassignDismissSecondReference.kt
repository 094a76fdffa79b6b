/*
 * A second zero-argument function value over dismissGeneralAlertDialog, which matches
 * UnassignDismissReference apart from its class name and takes the same receiver type.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet.scheduled

import kotlin.jvm.internal.FunctionReferenceImpl

internal class UnassignDismissSecondReference(
    receiver: ScheduledRidingSheetViewModel,
) : FunctionReferenceImpl(0, receiver, ScheduledRidingSheetViewModel::class.java, "dismissGeneralAlertDialog", "dismissGeneralAlertDialog()V", 0),
    () -> Any? {
    override fun invoke() = (receiver as ScheduledRidingSheetViewModel).dismissGeneralAlertDialog()
}
