/*
 * Calls dismissGeneralAlertDialog on the bound ScheduledRidingSheetViewModel when invoked. The
 * receiver is held as an untyped field, so invoke casts it back before the call.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet.scheduled

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ConfirmCompleteDismissSecondReference(
    receiver: ScheduledRidingSheetViewModel,
) : FunctionReferenceImpl(0, receiver, ScheduledRidingSheetViewModel::class.java, "dismissGeneralAlertDialog", "dismissGeneralAlertDialog()V", 0),
    () -> Any? {
    override fun invoke() = (receiver as ScheduledRidingSheetViewModel).dismissGeneralAlertDialog()
}
