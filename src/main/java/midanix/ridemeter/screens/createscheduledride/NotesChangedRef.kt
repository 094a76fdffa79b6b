/*
 * Function object that passes each received notes string unchanged to the view model's
 * onNotesChanged.
 */
package midanix.ridemeter.screens.createscheduledride

internal class NotesChangedRef(
    private val receiver: CreateScheduledRideViewModel
) : (String) -> Unit {
    override operator fun invoke(notes: String) {
        receiver.onNotesChanged(notes)
    }
}
