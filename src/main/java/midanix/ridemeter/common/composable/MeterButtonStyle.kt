package midanix.ridemeter.common.composable

/**
 * Available button styles.
 */
enum class MeterButtonStyle {
    /**
     * Declaration order sets each constant's ordinal and its place in entries.
     */
    Primary,
    Secondary,
    Destructive,
}
