/*
 * Pairs a label held as a StringWrapper with a value already held as a String.
 */
package midanix.ridemeter.screens.base.uistate

data class LineItemUiModel(
    val label: StringWrapper,
    val value: String,
)
