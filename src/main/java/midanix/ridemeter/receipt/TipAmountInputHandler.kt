package midanix.ridemeter.receipt

import androidx.compose.runtime.MutableState

internal class TipAmountInputHandler(
    private val decimalPlaces: Int,
    private val tipAmount: MutableState<String>,
) : (String) -> Unit {
    /**
     * A rejected keystroke returns early and leaves the previous amount unchanged; "1.2.3" and,
     * with two places, "12.345" are refused.
     */
    override fun invoke(it: String) {
        // Keep only digits and decimal points
        val filtered = it.filter { ch -> ch.isDigit() || ch == '.' }

        // Handle multiple decimal points
        val parts = filtered.split('.')
        if (parts.size > 2) return // More than one decimal point

        val integerPart = parts.getOrElse(0) { "" }
        val decimalPart = parts.getOrElse(1) { "" }

        // Limit decimal places
        if (decimalPart.length > decimalPlaces) return

        // Construct the valid amount
        val validAmount = if (parts.size == 2) {
            "$integerPart.${decimalPart}"
        } else {
            integerPart
        }

        // Input with no digits, such as "abc", filters to "" and clears the field.
        tipAmount.value = validAmount
    }
}
