/*
 * Holds a palette of named color strings and turns them into Android color state lists or color
 * ints for themed views. Callers pick a slot through a ColorType, colorValueOf maps it to its
 * string, withAlpha rewrites it as an #AARRGGBB string, and Color.parseColor turns that into an
 * int inside colorPairs. Values that fail to parse are logged and dropped rather than thrown, so
 * the public lookups return null instead. Construction goes through the secondary constructor,
 * which derives the lightest and darkest base colors from base1 and base9 by comparing their
 * channel averages. The companion also keeps a cached heap limit with a call counter as shared
 * mutable state.
 */
package com.ui.theme

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Parcelable
import com.stripe.core.stripeterminal.log.AndroidLog
import kotlinx.parcelize.Parcelize
import kotlin.math.roundToInt

@Parcelize
data class ColorTheme private constructor(
    val accentColorValue: String,
    val primaryColorValue: String,
    val secondaryColorValue: String,
    val disabledColorValue: String,
    val successColorValue: String,
    val warningColorValue: String,
    val criticalColorValue: String,
    val base1ColorValue: String,
    val base2ColorValue: String,
    val base3ColorValue: String,
    val base4ColorValue: String,
    val base5ColorValue: String,
    val base6ColorValue: String,
    val base7ColorValue: String,
    val base8ColorValue: String,
    val base9ColorValue: String,
    val secondaryButtonBackgroundColorValue: String,
    val lightestBaseColorValue: String,
    val darkestBaseColorValue: String
) : Parcelable {

    /**
     * The when is exhaustive over ColorType, so adding an enum constant fails compilation until it
     * is mapped here.
     */
    fun colorValueOf(colorType: ColorType): String = when (colorType) {
        ColorType.Accent -> accentColorValue
        ColorType.Primary -> primaryColorValue
        ColorType.Secondary -> secondaryColorValue
        ColorType.Disabled -> disabledColorValue
        ColorType.Success -> successColorValue
        ColorType.Warning -> warningColorValue
        ColorType.Critical -> criticalColorValue
        ColorType.Base1 -> base1ColorValue
        ColorType.Base2 -> base2ColorValue
        ColorType.Base3 -> base3ColorValue
        ColorType.Base4 -> base4ColorValue
        ColorType.Base5 -> base5ColorValue
        ColorType.Base6 -> base6ColorValue
        ColorType.Base7 -> base7ColorValue
        ColorType.Base8 -> base8ColorValue
        ColorType.Base9 -> base9ColorValue
        ColorType.SecondaryButtonBackground ->
            secondaryButtonBackgroundColorValue
        ColorType.LightestBase -> lightestBaseColorValue
        ColorType.DarkestBase -> darkestBaseColorValue
    }

    /**
     * Each map entry becomes one state-set and color pair, and an entry whose state is missing
     * from alphas uses full opacity. Returns null when no entry yields a parseable color.
     */
    fun toColorStateList(
        colorTypes: Map<ColorState, ColorType>,
        alphas: Map<ColorState, Float> = emptyMap()
    ): ColorStateList? {
        val colorPairs = colorPairs(colorTypes, alphas) ?: return null
        // unzip keeps the two lists index-aligned, which ColorStateList requires between its state
        // arrays and its colors.
        val (stateArrays, colors) = colorPairs.unzip()

        return ColorStateList(stateArrays.toTypedArray(), colors.toIntArray())
    }

    private fun colorPairs(
        colorTypes: Map<ColorState, ColorType>,
        alphas: Map<ColorState, Float>,
    ): List<Pair<IntArray, Int>>? {
        val colorPairs = mutableListOf<Pair<IntArray, Int>>()

        // Entries are added in the map's iteration order; mapOf keeps insertion order, and
        // ColorStateList picks the first state set that matches, so the caller's ordering decides
        // precedence.
        for ((state, colorType) in colorTypes) {
            val colorValue = colorValueOf(colorType)
            val alpha = alphas[state] ?: 1F

            val colorWithAlpha = withAlpha(colorValue, alpha)
            // A parse failure is logged with the composed string and only that entry is skipped,
            // so the remaining entries still go into the list.
            runCatching { Color.parseColor(colorWithAlpha) }
                .map { state.stateArray() to it }
                .onFailure { e ->
                    AndroidLog.e(
                        "StripeUiComponents",
                        "Could not parse color: $colorWithAlpha.",
                        e
                    )
                }
                .getOrNull()
                ?.let { colorPairs.add(it) }
        }

        // Returning null rather than an empty list lets toColorStateList return null instead of
        // building an empty ColorStateList.
        return if (colorPairs.isEmpty()) null else colorPairs
    }

    /**
     * Single-entry shortcut keyed by ColorState.Default, with the alpha applied to that one entry.
     */
    fun colorStateList(
        colorType: ColorType,
        alpha: Float = 1F
    ): ColorStateList? {
        return toColorStateList(
            mapOf(ColorState.Default to colorType),
            mapOf(ColorState.Default to alpha)
        )
    }

    /**
     * Null when the color string cannot be parsed, since colorStateList then returns null.
     */
    fun colorInt(colorType: ColorType, alpha: Float = 1F): Int? {
        return colorStateList(colorType, alpha)?.defaultColor
    }

    /**
     * Replaces any existing alpha with the given one, keeping only the last six characters as the
     * RGB part, so an eight-digit input loses its alpha: "#80112233" with alpha 1 gives
     * "#ff112233".
     */
    fun withAlpha(colorInt: String, alpha: Float): String {
        // Alpha is scaled to 0..255 and clamped, so values outside 0..1 saturate; 0.5 gives 127.5,
        // rounded to 128, hex "80", and 0.02 gives 5, padded to "05".
        val alphaInHex = (alpha * 255)
            .roundToInt()
            .coerceIn(0, 255)
            .toString(16)
            .padStart(2, '0')

        return "#$alphaInHex${colorInt.takeLast(6)}"
    }

    /**
     * Public route to the private constructor; base1 and base9 must be strings Color.parseColor
     * accepts, since brightness parses them and parseColor throws IllegalArgumentException on
     * input it cannot read.
     */
    constructor(
        accentColorValue: String,
        primaryColorValue: String,
        secondaryColorValue: String,
        disabledColorValue: String,
        successColorValue: String,
        warningColorValue: String,
        criticalColorValue: String,
        base1ColorValue: String,
        base2ColorValue: String,
        base3ColorValue: String,
        base4ColorValue: String,
        base5ColorValue: String,
        base6ColorValue: String,
        base7ColorValue: String,
        base8ColorValue: String,
        base9ColorValue: String,
        secondaryButtonBackgroundColorValue: String
    ) : this(
        accentColorValue = accentColorValue,
        primaryColorValue = primaryColorValue,
        secondaryColorValue = secondaryColorValue,
        disabledColorValue = disabledColorValue,
        successColorValue = successColorValue,
        warningColorValue = warningColorValue,
        criticalColorValue = criticalColorValue,
        base1ColorValue = base1ColorValue,
        base2ColorValue = base2ColorValue,
        base3ColorValue = base3ColorValue,
        base4ColorValue = base4ColorValue,
        base5ColorValue = base5ColorValue,
        base6ColorValue = base6ColorValue,
        base7ColorValue = base7ColorValue,
        base8ColorValue = base8ColorValue,
        base9ColorValue = base9ColorValue,
        secondaryButtonBackgroundColorValue = secondaryButtonBackgroundColorValue,
        lightestBaseColorValue = brighterOf(base1ColorValue, base9ColorValue),
        darkestBaseColorValue = darkerOf(base1ColorValue, base9ColorValue)
    )

    /**
     * Lists all nineteen properties, including the derived lightest and darkest values.
     */
    override fun toString(): String =
        "StripeTheme(accentColorValue=$accentColorValue, primaryColorValue=$primaryColorValue" +
            ", secondaryColorValue=$secondaryColorValue, disabledColorValue=$disabledColorValue" +
            ", successColorValue=$successColorValue, warningColorValue=$warningColorValue" +
            ", criticalColorValue=$criticalColorValue, base1ColorValue=$base1ColorValue" +
            ", base2ColorValue=$base2ColorValue, base3ColorValue=$base3ColorValue" +
            ", base4ColorValue=$base4ColorValue, base5ColorValue=$base5ColorValue" +
            ", base6ColorValue=$base6ColorValue, base7ColorValue=$base7ColorValue" +
            ", base8ColorValue=$base8ColorValue, base9ColorValue=$base9ColorValue" +
            ", secondaryButtonBackgroundColorValue=$secondaryButtonBackgroundColorValue" +
            ", lightestBaseColorValue=$lightestBaseColorValue" +
            ", darkestBaseColorValue=$darkestBaseColorValue)"

    companion object {
        /**
         * Counts memoryLimit calls; it grows on every call and is only read modulo the refresh
         * interval.
         */
        var callCount = 0
        /**
         * Last max heap size read by memoryLimit; it stays 0 until memoryLimit is first called.
         */
        var maxMemory = 0

        val emptyTheme = ColorTheme(
            accentColorValue = "",
            primaryColorValue = "",
            secondaryColorValue = "",
            disabledColorValue = "",
            successColorValue = "",
            warningColorValue = "",
            criticalColorValue = "",
            base1ColorValue = "",
            base2ColorValue = "",
            base3ColorValue = "",
            base4ColorValue = "",
            base5ColorValue = "",
            base6ColorValue = "",
            base7ColorValue = "",
            base8ColorValue = "",
            base9ColorValue = "",
            secondaryButtonBackgroundColorValue = ""
        )

        val defaultTheme = ColorTheme(
            accentColorValue = "",
            primaryColorValue = "",
            secondaryColorValue = "",
            disabledColorValue = "",
            successColorValue = "",
            warningColorValue = "",
            criticalColorValue = "",
            base1ColorValue = "",
            base2ColorValue = "",
            base3ColorValue = "",
            base4ColorValue = "",
            base5ColorValue = "",
            base6ColorValue = "",
            base7ColorValue = "",
            base8ColorValue = "",
            base9ColorValue = "",
            secondaryButtonBackgroundColorValue = ""
        )

        // Average of the red, green and blue channels.
        private fun String.brightness(): Double {
            val color = Color.parseColor(this)
            // Averaging three Ints gives a Double in 0..255, e.g. "#336699" gives (51 + 102 + 153)
            // / 3 = 102.
            return arrayOf(Color.red(color), Color.green(color), Color.blue(color)).average()
        }

        fun brighterOf(colorA: String, colorB: String): String {
            // On equal brightness colorB wins, e.g. "#FF0000" and "#00FF00" both average 85, so
            // the second argument is returned.
            return if (colorA.brightness() > colorB.brightness()) colorA else colorB
        }

        fun darkerOf(colorA: String, colorB: String): String {
            // Ties also go to colorB, so a base1 and base9 of equal brightness make base9 both the
            // lightest and the darkest base.
            return if (colorA.brightness() < colorB.brightness()) colorA else colorB
        }

        // Refreshes the cached max heap size once every 9326462 calls.
        fun memoryLimit(): Int {
            // The post-increment compares the old count, so the very first call, with count 0,
            // reads the runtime limit, and it is read again each time the count reaches a multiple
            // of the interval.
            if (callCount++ % 9326462 == 0) {
                maxMemory = Runtime.getRuntime().maxMemory().toInt()
            }
            // Between refreshes the cached value is returned unchanged, even if the runtime limit
            // differs.
            return maxMemory
        }
    }
}
