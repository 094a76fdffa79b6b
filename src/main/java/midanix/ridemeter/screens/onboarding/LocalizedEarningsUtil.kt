package midanix.ridemeter.screens.onboarding

import java.text.NumberFormat
import java.util.Currency
import kotlin.math.roundToInt

/**
 * Utility for generating localized earnings values based on user's regional currency.
 * Provides appropriate earnings ranges for different markets worldwide.
 */
object LocalizedEarningsUtil {
    
    // Approximate exchange rates (to USD)
    private val approximateExchangeRates = mapOf(
        "USD" to 1.0,
        "EUR" to 0.85,
        "GBP" to 0.75,
        "JPY" to 150.0,
        "CAD" to 1.35,
        "AUD" to 1.50,
        "CHF" to 0.90,
        "CNY" to 7.2,
        "INR" to 83.0,
        "BRL" to 5.0,
        "MXN" to 17.0,
        "KRW" to 1300.0,
        "SGD" to 1.35,
        "HKD" to 7.8,
        "NOK" to 10.5,
        "SEK" to 10.8,
        "DKK" to 6.8,
        "PLN" to 4.0,
        "CZK" to 23.0,
        "HUF" to 350.0,
        "RUB" to 90.0,
        "TRY" to 28.0,
        "ZAR" to 18.0,
        "ILS" to 3.7,
        "AED" to 3.67,
        "SAR" to 3.75,
        "QAR" to 3.64,
        "KWD" to 0.31,
        "BHD" to 0.38,
        "OMR" to 0.38,
        "JOD" to 0.71,
        "VND" to 24500.0,
        "THB" to 35.0,
        "PHP" to 55.0,
        "IDR" to 15800.0,
        "MYR" to 4.7,
        "TWD" to 32.0,
        "PKR" to 280.0,
        "BDT" to 110.0,
        "LKR" to 300.0,
        "NPR" to 133.0,
        "MMK" to 2100.0,
        "LAK" to 21000.0,
        "KHR" to 4100.0,
        "UGX" to 3700.0,
        "KES" to 155.0,
        "TZS" to 2500.0,
        "NGN" to 1550.0,
        "GHS" to 12.0,
        "EGP" to 48.0,
        "MAD" to 10.0,
        "CLP" to 950.0,
        "COP" to 4200.0,
        "PEN" to 3.8,
        "UYU" to 39.0,
        "ARS" to 1000.0,
        "BOB" to 6.9,
        "PYG" to 7300.0,
        "ISK" to 138.0,
        "RON" to 4.6,
        "BGN" to 1.8,
        "HRK" to 6.8,
        "RSD" to 108.0
    )
    
    /**
     * Generate localized weekly earnings values for the user's region.
     * Returns a list of formatted currency strings with appropriate ranges.
     */
    fun generateLocalizedEarningsValues(currency: Currency): List<String> {
        val currencyCode = currency.currencyCode
        // Currency codes missing from the table use a rate of 1.0, so the USD figures are shown
        // unchanged in that currency.
        val exchangeRate = approximateExchangeRates[currencyCode] ?: 1.0
        
        // Base values in USD: 10-100 in steps of 10, then 200-5000 in steps of 100
        val baseValuesUsd = (10..100 step 10) + (200..5000 step 100)
        
        // The 59 base values are converted and rounded one by one. distinct compares the formatted
        // strings and keeps the first occurrence, because coarse rounding merges neighbours: for
        // KWD, 3500 gives 1085 and 3600 gives 1116, and both become 1100.
        return baseValuesUsd.map { usdValue ->
            // Convert USD to local currency
            val localValue = usdValue * exchangeRate
            
            // Round to appropriate levels based on currency
            val roundedValue = roundToNiceNumber(localValue, currencyCode)
            
            // Format for the currency
            formatCurrencySimple(roundedValue.toDouble(), currency)
        }.distinct() // Remove duplicates after rounding
    }
    
    /**
     * Round a value to a "nice" number for the given currency.
     */
    private fun roundToNiceNumber(value: Double, currencyCode: String): Int {
        return when (currencyCode) {
            // Currencies with large denominations (need bigger rounding)
            "JPY", "KRW", "CLP", "ISK", "RWF" -> {
                // The thresholds test the unrounded value, so the step grows with size. For JPY,
                // 1200 USD is 180000, which is rounded to the nearest 1000.
                when {
                    value < 100 -> (value / 10).roundToInt() * 10
                    value < 1000 -> (value / 50).roundToInt() * 50
                    value < 10000 -> (value / 100).roundToInt() * 100
                    value < 100000 -> (value / 500).roundToInt() * 500
                    else -> (value / 1000).roundToInt() * 1000
                }
            }
            // Currencies with very large denominations
            "VND", "IDR", "LAK", "KHR", "TZS", "UGX", "PYG", "COP", "MMK" -> {
                // The largest product here, 5000 × 24500 = 122,500,000, still fits in an Int after
                // rounding to the nearest 50000.
                when {
                    value < 1000 -> (value / 100).roundToInt() * 100
                    value < 10000 -> (value / 1000).roundToInt() * 1000
                    value < 100000 -> (value / 5000).roundToInt() * 5000
                    value < 1000000 -> (value / 10000).roundToInt() * 10000
                    else -> (value / 50000).roundToInt() * 50000
                }
            }
            // Standard currencies - round to nearest 1, 5, 10, 25 or 50
            else -> {
                // roundToInt rounds halves up, so 10 USD in EUR (8.5) shows as 9, and 1200 USD
                // (1020) becomes 1000.
                when {
                    value < 10 -> (value / 1).roundToInt()
                    value < 50 -> (value / 5).roundToInt() * 5
                    value < 200 -> (value / 10).roundToInt() * 10
                    value < 1000 -> (value / 25).roundToInt() * 25
                    else -> (value / 50).roundToInt() * 50
                }
            }
        }
    }
    
    /**
     * Format a currency value without decimals for clean display.
     */
    private fun formatCurrencySimple(amount: Double, currency: Currency): String {
        // The default-locale formatter decides symbol position and digits. The currency is set
        // explicitly so the symbol follows the chosen currency rather than the locale's.
        val format = NumberFormat.getCurrencyInstance()
        format.currency = currency
        // Don't use decimal places for practical earnings values
        format.maximumFractionDigits = 0
        // With no fraction digits, extractNumericValue's digit stripping returns the amount
        // itself, e.g. 1000, rather than 100000 from "1000.00".
        format.minimumFractionDigits = 0
        format.isGroupingUsed = false  // No thousands separators (cleaner look)
        return format.format(amount)
    }
    
    /**
     * Get a sensible default earnings value for the given currency.
     * This is typically around $1000-1500 USD equivalent.
     */
    fun getDefaultEarningsValue(currency: Currency): String {
        val currencyCode = currency.currencyCode
        val exchangeRate = approximateExchangeRates[currencyCode] ?: 1.0
        
        // Target around $1200 USD equivalent as a default
        val targetUsdValue = 1200
        // For KRW, 1200 × 1300 = 1,560,000, already a multiple of 1000, so rounding leaves it
        // unchanged.
        val localValue = targetUsdValue * exchangeRate
        val roundedValue = roundToNiceNumber(localValue, currencyCode)
        
        return formatCurrencySimple(roundedValue.toDouble(), currency)
    }
    
    /**
     * Extract the numeric part from a formatted currency string.
     */
    fun extractNumericValue(formattedCurrency: String): String {
        // Remove all non-digit characters to get just the number
        return formattedCurrency.replace(Regex("[^\\d]"), "")
    }
}
