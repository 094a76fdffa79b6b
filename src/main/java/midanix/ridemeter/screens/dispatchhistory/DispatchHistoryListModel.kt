/*
 * Carries what one dispatch history row shows, plus its ids.
 */
package midanix.ridemeter.screens.dispatchhistory

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Rows compare equal only when every field matches, the icon included.
 */
data class DispatchHistoryListModel(
    val id: String,
    val targetUserId: String,
    val icon: ImageVector,
    val colorTitleAsError: Boolean,
    val userTitle: String,
    val locationName: String,
    val locationAddress: String,
    val expirationTimeStampMs: Long,
)
