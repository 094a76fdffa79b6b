/*
 * Packages a view model's dismissGeneralAlertDialog as a () -> Any? value, where arity 0 and the
 * "()V" signature describe a call with no arguments and a void result.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet.scheduled

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ConfirmCompleteDismissReference(
    receiver: ScheduledRidingSheetViewModel,
) : FunctionReferenceImpl(0, receiver, ScheduledRidingSheetViewModel::class.java, "dismissGeneralAlertDialog", "dismissGeneralAlertDialog()V", 0),
    () -> Any? {
    override fun invoke() = (receiver as ScheduledRidingSheetViewModel).dismissGeneralAlertDialog()
}
