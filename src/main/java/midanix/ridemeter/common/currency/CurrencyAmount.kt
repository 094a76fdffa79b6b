package midanix.ridemeter.common.currency

/**
 * Type-safe wrapper for currency amounts to prevent confusion between major and minor units.
 *
 * The amount is stored in minor units; conversions to and from major units and formatting
 * go through [CurrencyUtil], which knows the number of decimal places per currency.
 *
 * EXAMPLES:
 * ```
 * // From minor units (Long in cents)
 * val amount = CurrencyAmount(1050, "EUR")  // 10.50 EUR
 *
 * // To major units for arithmetic (Double in euros)
 * var total = amount.toMajorUnits()  // 10.50
 * total += 5.25
 * val result = CurrencyAmount.fromMajorUnits(total, "EUR")  // Back to cents
 *
 * result.format()
 * ```
 *
 * @property minorUnits Amount in smallest currency unit (cents, pence, etc.)
 * @property currencyCode ISO currency code (EUR, USD, JPY, etc.)
 */
open class CurrencyAmount(
    val minorUnits: Long,
    val currencyCode: String
) {
    /**
     * Converts to major currency units (euros, dollars, etc.) as Double.
     *
     * USE CASES:
     * - Arithmetic operations (sum, average, etc.)
     * - Chart rendering
     * - Comparisons with other amounts (must use same units)
     *
     * @return Amount in major currency units as Double, using the currency's decimal places
     */
    fun toMajorUnits(): Double = CurrencyUtil.convertToDouble(currencyCode, minorUnits)
    
    /**
     * Formats this amount as a localized currency string.
     * 
     * @return Formatted currency string
     */
    fun format(): String = CurrencyUtil.formatAmount(minorUnits, currencyCode)
    
    companion object {
        /**
         * Creates CurrencyAmount from major currency units (Double).
         * 
         * USE CASES:
         * - Results of arithmetic calculations
         * - Converting chart data back to typed amounts
         * - ViewModel computations
         * 
         * @param majorUnits Amount in major currency units (10.50 euros)
         * @param currencyCode ISO currency code
         * @return CurrencyAmount with equivalent minor units
         */
        fun fromMajorUnits(majorUnits: Double, currencyCode: String): CurrencyAmount {
            // The value is scaled by the currency's decimal places in Double precision and rounded
            // to the nearest minor unit, so 15.75 EUR becomes 1575 and 1050.0 JPY stays 1050.
            val scale = Math.round(1.0 / CurrencyUtil.convertToDouble(currencyCode, 1L))
            val minorUnits = Math.round(majorUnits * scale)
            // The code is stored as given, so a blank code stays blank here and is resolved again
            // on every conversion or format.
            return CurrencyAmount(minorUnits, currencyCode)
        }
        
        /**
         * Convenience constructor for zero amount.
         * 
         * @param currencyCode ISO currency code
         * @return CurrencyAmount with zero value
         */
        fun zero(currencyCode: String): CurrencyAmount {
            // Zero minor units mean zero in every currency, so no conversion is needed.
            return CurrencyAmount(0, currencyCode)
        }
    }
}
