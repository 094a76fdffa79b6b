package midanix.ridemeter.screens.scheduledtab

import midanix.ridemeter.R

/**
 * Keys are tab indexes, each pairing a title resource with an initially empty list.
 */
internal val defaultTabsData = mapOf(
    0 to Pair(
        R.string.tab_unclaimed,
        emptyList<ScheduledRideUiModel>(),
    ),
    1 to Pair(
        R.string.tab_upcoming,
        emptyList<ScheduledRideUiModel>(),
    ),
    2 to Pair(
        R.string.tab_completed,
        emptyList<ScheduledRideUiModel>(),
    ),
)
