/*
 * Wraps a millisecond duration and renders it as a clock-style string, dropping any sub-second
 * remainder.
 */
package midanix.ridemeter.common.time

data class TimeValue(val milliseconds: Long) {
    fun toSeconds(): Long = milliseconds / 1000

    fun format(): String {
        val totalSeconds = this.toSeconds()
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        // Hours appear only when nonzero: 3,725,000 ms gives 1:02:05, while 125,000 ms gives 2:05.
        return if (hours > 0) {
            String.format("%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("%d:%02d", minutes, seconds)
        }
    }

    companion object {
    }
}
