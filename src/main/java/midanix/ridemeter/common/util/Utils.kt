package midanix.ridemeter.common.util

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import com.google.gson.Gson
import java.text.NumberFormat
import java.text.ParseException
import java.util.Currency
import java.util.Locale
import midanix.ridemeter.R
import midanix.ridemeter.common.currency.CurrencyUtil

object Utils {

    /** The Gson that reads and writes the stored JSON of the first trip format. */
    @JvmField
    val GSON: Gson = Gson()

    /** The string for a Play billing period (ISO 8601: P1W, P1M, P3M, P6M, P1Y), e.g. "/ month". */
    fun getMeaningOfDuration(billingPeriod: String): Int = when (billingPeriod) {
        "P1W" -> R.string.per_week
        "P1M" -> R.string.per_month
        "P3M" -> R.string.per_3_months
        "P6M" -> R.string.per_6_months
        "P1Y" -> R.string.per_year
        else -> throw IllegalArgumentException("Unknown billing period $billingPeriod")
    }

    /**
     * DecimalFormat uses the default locale's separator (for example "1,50") and HALF_EVEN
     * rounding.
     */
    @JvmStatic
    fun format2Decimals(number: Float): String = DecimalFormat("0.00").format(number)

    @JvmStatic
    fun format1Decimals(number: Float): String = DecimalFormat("0.0").format(number)

    /**
     * Formats an amount in major units in the user's currency (CurrencyRepository), or the
     * locale's currency when that can't be read; CurrencyUtil resolves the blank code.
     */
    @JvmStatic
    fun formatCurrency(number: Number, context: Context): String =
        CurrencyUtil.formatAmount(number.toDouble(), "")

    fun formatCurrency(number: Number, currency: Currency): String =
        CurrencyUtil.formatAmount(number.toDouble(), currency.currencyCode)

    /**
     * The rate is stored as a percentage (8.5 means 8.5%), as CostUtils divides it by 100.
     */
    fun formatPercentage(number: Float): String =
        NumberFormat.getPercentInstance().apply { maximumFractionDigits = 2 }.format(number / 100.0)

    /**
     * Parses a number written in the default locale ("1,50" or "1.50"). Empty input counts as zero;
     * unparsable input is reported and also counts as zero.
     */
    fun stringToFloat(context: Context, string: String): Float {
        if (string.isEmpty()) return 0f
        return try {
            val symbols = DecimalFormatSymbols.getInstance()
            val separator = symbols.decimalSeparator
            // A lone dot is read as the decimal mark, unless the locale groups with dots and three
            // digits follow it ("10.000").
            val input = if (separator != '.' && !string.contains(separator) && string.count { it == '.' } == 1 &&
                !(symbols.groupingSeparator == '.' && string.substringAfter('.').length == 3))
                string.replace('.', separator) else string
            NumberFormat.getInstance().parse(input)?.toFloat() ?: 0f
        } catch (e: ParseException) {
            FirebaseAnalytics.getInstance(context).logEvent("number_format_exception", null)
            0f
        }
    }

    /**
     * 3725 gives "01:02:05" and 125 gives "02:05". Hours do not wrap, so 90000 gives "25:00:00".
     */
    @JvmStatic
    fun formatSeconds(totalSeconds: Int): String {
        val numOfSeconds = totalSeconds % 60
        val numOfMinutes = totalSeconds / 60 % 60
        val numOfHours = totalSeconds / 3600

        return if (numOfHours != 0) String.format(
            Locale.getDefault(),
            "%02d:%02d:%02d",
            numOfHours, numOfMinutes, numOfSeconds
        ) else String.format(Locale.getDefault(), "%02d:%02d", numOfMinutes, numOfSeconds)

    }

    /**
     * Uppercasing with Locale.US keeps the result independent of the device locale. An empty
     * country code counts as metric.
     */
    fun isMetricSystemDefault(): Boolean =
        when (Locale.getDefault().country.uppercase(Locale.US)) {
            "LR", "MM", "US" -> false // Countries that don't use the metric system
            else -> true
        }

    /**
     * Detect if the code is running in an instrumentation test environment
     */
    fun isRunningInstrumentationTests(): Boolean {
        // This is a heuristic: the first check that matches returns true, and any exception means
        // false.
        return try {
            // Check for common test runner classes in the call stack
            val stackTrace = Thread.currentThread().stackTrace
            for (element in stackTrace) {
                // These are substring matches, so any class name containing "junit" also counts.
                if (element.className.contains("androidx.test") ||
                    element.className.contains("androidx.compose.ui.test") ||
                    element.className.contains("junit") ||
                    element.className.contains("espresso") ||
                    element.methodName.contains("test") && element.className.contains("Test")) {
                    return true
                }
            }

            // Check for instrumentation test framework classes
            try {
                // Being able to load the class is not enough; the thread name must also suggest a
                // test.
                Class.forName("androidx.compose.ui.test.junit4.ComposeTestRule")
                // If we can load this class and we're in a test, we're likely in instrumentation tests
                Thread.currentThread().name.contains("Test") ||
                Thread.currentThread().name.contains("Instrumentation")
            } catch (e: ClassNotFoundException) {
                false
            }.let { isTestEnvironment ->
                if (isTestEnvironment) return true
            }

            // Check the class path for test build outputs
            val classPath = System.getProperty("java.class.path")
            // A missing java.class.path property is treated as no match.
            if (classPath?.contains("androidTest") == true ||
                classPath?.contains("test-classes") == true) {
                return true
            }

            // Check if we're running on an instrumentation thread
            try {
                val instrumentationClass = Class.forName("android.app.Instrumentation")
                // This reads a private field reflectively. If the field is missing or not
                // accessible, the exception is swallowed and the remaining checks run.
                val sInstrumentationThread = instrumentationClass.getDeclaredField("sInstrumentationThread")
                sInstrumentationThread.isAccessible = true
                val instrumentationThread = sInstrumentationThread.get(null)
                if (instrumentationThread != null) {
                    return true
                }
            } catch (e: Exception) {
                // Reflection failed, continue with other checks
            }

            // Final check: look for test runner system properties
            System.getProperty("android.test.runner") != null ||
            System.getProperty("androidx.test.runner") != null ||
            System.getenv("ANDROID_TEST") != null

        } catch (e: Exception) {
            // If anything fails, assume we're not in a test environment
            false
        }
    }
}
