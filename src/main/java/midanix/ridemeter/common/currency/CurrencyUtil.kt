/*
 * Converts currency amounts between minor-unit Long values and major-unit values, and formats them
 * as localized currency strings. A fixed table of lowercase ISO codes to fraction digits drives
 * every conversion and format, and any code missing from it is treated as having 2 digits. The
 * conversion and formatting paths first resolve the code: a non-blank argument is used as given, a
 * blank one falls back to the repository's current currency, and if that lookup throws, to the
 * default locale's currency.
 */
package midanix.ridemeter.common.currency

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlin.math.pow
import kotlin.math.roundToLong
import midanix.ridemeter.repository.CurrencyRepository

object CurrencyUtil {
    /**
     * Keys are lowercase, and every lookup lowercases the resolved code, so "EUR" and "eur" both
     * find 2. For example, "tnd" maps to 3, so 1234 minor units become 1.234.
     */
    val currencyDecimalMap = mapOf(
        "usd" to 2, "eur" to 2, "jpy" to 0, "gbp" to 2, "aud" to 2, "cad" to 2, "chf" to 2,
        "cny" to 2, "sek" to 2, "nzd" to 2, "mxn" to 2, "sgd" to 2, "hkd" to 2, "nok" to 2,
        "krw" to 0, "try" to 2, "inr" to 2, "rub" to 2, "brl" to 2, "zar" to 2, "cve" to 2,
        "tnd" to 3, "nad" to 2, "kmf" to 0, "pyg" to 0, "stn" to 2, "irr" to 2, "top" to 2,
        "cop" to 2, "mkd" to 2, "bif" to 0, "bgn" to 2, "mvr" to 2, "kpw" to 2, "all" to 2,
        "ars" to 2, "huf" to 2, "idr" to 2, "xof" to 0, "aed" to 2, "wst" to 2, "ttd" to 2,
        "bwp" to 2, "sbd" to 2, "crc" to 2, "kzt" to 2, "clp" to 0, "dza" to 2, "sos" to 2,
        "bsd" to 2, "omr" to 3, "bbd" to 2, "ron" to 2, "pen" to 2, "tjs" to 2, "bhd" to 3,
        "vuv" to 0, "pln" to 2, "cdf" to 2, "mdl" to 2, "twd" to 2, "pgk" to 2, "scr" to 2,
        "aoa" to 2, "lyd" to 3, "awg" to 2, "gtq" to 2, "vnd" to 0, "mnt" to 2, "gel" to 2,
        "byn" to 2, "btn" to 2, "gmd" to 2, "yer" to 2, "lbp" to 2, "thb" to 2, "tzs" to 2,
        "mad" to 2, "tmt" to 2, "lak" to 0, "cup" to 2, "pkr" to 2, "bnd" to 2, "ngn" to 2,
        "hnl" to 2, "uah" to 2, "ern" to 2, "php" to 2, "kgs" to 2, "szl" to 2, "mur" to 2,
        "nio" to 2, "dkk" to 2, "myr" to 2, "bmd" to 2, "uyu" to 2, "ugx" to 2, "kes" to 2,
        "kwd" to 3, "shp" to 2, "lkr" to 2, "bzd" to 2, "xpf" to 0, "czk" to 2, "gyd" to 2,
        "jmd" to 2, "isk" to 0, "mmk" to 2, "uzs" to 2, "bdt" to 2, "mop" to 2, "lrd" to 2,
        "iqd" to 3, "rsd" to 2, "pab" to 2, "bob" to 2, "ils" to 2, "sle" to 2, "dop" to 2,
        "qar" to 2, "sdg" to 2, "gip" to 2, "sar" to 2, "ssp" to 2, "amd" to 2, "xcd" to 2,
        "mga" to 1, "rwf" to 0, "zmw" to 2, "jod" to 3, "djf" to 0, "mzn" to 2, "ang" to 2,
        "khm" to 2, "etb" to 2, "azn" to 2, "gnf" to 0, "mru" to 2, "egp" to 2, "bam" to 2,
        "afn" to 2, "srd" to 2, "fjd" to 2, "htg" to 2, "ves" to 2, "xaf" to 0, "syp" to 2,
        "kyd" to 2, "npr" to 2, "mwk" to 2, "ghs" to 2, "fkp" to 2
    )
    
    /**
     * Formats a cost amount given in minor units.
     * 
     * @param amountInMinorUnits Amount in smallest currency unit (cents/pence)
     * @param currencyCode ISO currency code (EUR, USD, etc.)
     * @return Formatted currency string
     */
    fun formatAmount(amountInMinorUnits: Long, currencyCode: String): String {
        // The resolved code is used for the Currency instance, the conversion and the digit lookup
        // alike, so a blank input gets the same fallback currency at every step.
        // Currency.getInstance throws IllegalArgumentException for a code it does not know.
        val resolvedCurrencyCode = resolveCurrencyCode(currencyCode)
        val currency = Currency.getInstance(resolvedCurrencyCode)
        // For example, 1050 with "EUR" becomes 10.5 here before formatting.
        val amount = convertToDouble(resolvedCurrencyCode, amountInMinorUnits)
        return formatCurrencyWithDecimalPlaces(amount, currency, resolvedCurrencyCode)
    }
    
    /**
     * Formats a cost amount from a Double (user-facing value).
     * 
     * @param amountInMajorUnits Amount in major currency units (e.g., 10.50 euros)
     * @param currencyCode ISO currency code (EUR, USD, etc.)
     * @return Formatted currency string
     */
    fun formatAmount(amountInMajorUnits: Double, currencyCode: String): String {
        val resolvedCurrencyCode = resolveCurrencyCode(currencyCode)
        val currency = Currency.getInstance(resolvedCurrencyCode)
        return formatCurrencyWithDecimalPlaces(amountInMajorUnits, currency, resolvedCurrencyCode)
    }
    
    private fun formatCurrencyWithDecimalPlaces(
        amount: Double,
        currency: Currency,
        currencyCode: String
    ): String {
        // The formatter takes symbol placement and separators from the default locale. Setting the
        // currency only swaps the symbol.
        val format = NumberFormat.getCurrencyInstance()
        format.currency = currency
        // The fraction digits come from the table rather than from the Currency instance, with min
        // and max pinned equal. For example, "jpy" gives 0, so 1050.0 prints without decimals,
        // while an unlisted code prints 2.
        val fractionDigits = currencyDecimalMap[currencyCode.lowercase()] ?: 2
        format.minimumFractionDigits = fractionDigits
        format.maximumFractionDigits = fractionDigits
        return format.format(amount)
    }
    
    /**
     * @deprecated Use formatAmount(number, currencyCode) instead
     */
    @Deprecated("Use formatAmount(number, currencyCode) instead")
    fun formatCurrency(number: Double): String {
        // Falls back to the repository's currency
        val currencyCode = CurrencyRepository.getInstance().currency.value.currencyCode
        // A Double argument selects the major-unit overload, so no scaling happens before
        // formatting.
        return formatAmount(number, currencyCode)
    }
    
    /**
     * The value is scaled by 10^digits in Float precision and rounded to the nearest whole unit.
     * For example, 10.5f with "EUR" gives 10.5 × 100 = 1050.
     */
    fun convertToInteger(userCurrency: String, value: Float): Long {
        val resolvedCurrencyCode = resolveCurrencyCode(userCurrency)
        val decimalCount = currencyDecimalMap[resolvedCurrencyCode.lowercase()] ?: 2
        val multiplier = 10.0.pow(decimalCount).toFloat()
        return (value * multiplier).roundToLong()
    }
    
    /**
     * Divides by 10^digits with no rounding. For example, 1575 "EUR" gives 15.75, 1050 "JPY" gives
     * 1050.0, and 5 "mga" gives 0.5.
     */
    fun convertToDouble(userCurrency: String, intValue: Long): Double {
        val resolvedCurrencyCode = resolveCurrencyCode(userCurrency)
        val decimalCount = currencyDecimalMap[resolvedCurrencyCode.lowercase()] ?: 2
        val divisor = 10.0.pow(decimalCount)
        return intValue / divisor
    }
    
    private fun resolveCurrencyCode(currencyCode: String): String {
        return when {
            // A whitespace-only string also counts as blank and takes the fallback path. A
            // non-blank code is returned unchanged, including its case.
            currencyCode.isNotBlank() -> currencyCode
            else -> try {
                CurrencyRepository.getInstance().currency.value.currencyCode
            } catch (e: Exception) {
                // Used only when reading the repository's currency throws.
                Currency.getInstance(Locale.getDefault()).currencyCode
            }
        }
    }
}
