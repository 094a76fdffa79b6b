/*
 * Distance units, each with a metric flag. Only KILOMETERS is metric.
 */
package midanix.ridemeter.screens.settings.dialogs

enum class DistanceUnit(private val isMetric: Boolean) {
    KILOMETERS(true),
    MILES(false),
    ;

    fun isMetric(): Boolean = isMetric
}
