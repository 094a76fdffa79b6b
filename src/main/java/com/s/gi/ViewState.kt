/*
 * Android drawable-state sets for enabled, checked and their opposites. A negated attribute id
 * marks a state that must be absent, by the state-list convention.
 */
package com.s.gi

internal sealed class ViewState(
    val states: IntArray
) {
    object Enabled : ViewState(
        states = intArrayOf(
            android.R.attr.state_enabled
        )
    )

    object Disabled : ViewState(
        states = intArrayOf(
            -android.R.attr.state_enabled
        )
    )

    object Checked : ViewState(
        states = intArrayOf(
            android.R.attr.state_checked
        )
    )

    object NotChecked : ViewState(
        states = intArrayOf(
            -android.R.attr.state_checked
        )
    )
}
