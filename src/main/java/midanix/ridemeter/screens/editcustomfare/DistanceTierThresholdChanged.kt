/*
 * Parses the threshold text to a Float, and text that fails to parse, such as "" or "abc", is
 * dropped without notifying the view model.
 */
package midanix.ridemeter.screens.editcustomfare

class DistanceTierThresholdChanged(private val model: EditCustomFareViewModel, private val index: Int) : (String) -> Unit {
    override fun invoke(newValue: String) {
        newValue.toFloatOrNull()?.let { model.onDistanceTierThresholdChanged(index, it) }
    }
}
