/*
 * Holds, as one immutable snapshot, everything a meter screen shows, from the auth session and
 * fleet warnings to navigation and theme. Every field has a default, so a fresh instance means
 * auth is still initializing, tracking is offline, and there are no warnings or dispatches.
 */
package midanix.ridemeter.screens

import io.github.jan.supabase.auth.status.SessionStatus

import midanix.ridemeter.api.ApiService
import midanix.ridemeter.fleetengine.FleetTrackingStatus
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.screens.base.uistate.BaseUiState

/**
 * All properties are read-only, so updates produce a modified copy.
 */
data class MeterUiState(
  val authStatus: SessionStatus = SessionStatus.Initializing,
  val isFleetSubscriptionWarningVisible: Boolean = false,
  val isFleetFinancialOnboardingWarningVisible: Boolean = false,
  val fleetFinancialOnboardingUrl: String? = null,
  val fleetData: ApiService.Fleet? = null,
  val hasPendingScheduledRides: Boolean = false,
  val fleetTrackingStatus: FleetTrackingStatus = FleetTrackingStatus.OFFLINE,
  val enableNewOnboardingFlow: Boolean = false,
  val useNavigationGraphRestructure: Boolean = false,
  val startDestination: Any? = null,
  val shouldShowBottomNav: Boolean = false,
  val dispatches: List<Dispatch> = emptyList(),
  override val isDarkTheme: Boolean? = null,
) : BaseUiState
