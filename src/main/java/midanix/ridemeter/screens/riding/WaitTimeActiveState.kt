package midanix.ridemeter.screens.riding

/**
 * A hidden wait-time row with zero dollar amounts and a 0:00 duration.
 */
data class WaitTimeActiveState(
    val isWaitTimeActiveRowVisible: Boolean = false,
    val totalWaitTimeAmount: String = "$0.00",
    val elapsedWaitTimeDuration: String = "0:00",
    val waitTimePerMinuteRate: String = "$0.00",
)
