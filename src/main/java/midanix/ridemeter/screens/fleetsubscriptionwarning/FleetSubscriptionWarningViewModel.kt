/*
 * Drives a screen that names the current fleet, shows owner or member actions depending on the
 * signed-in user's role, and leaves the screen once a recheck reports the premium fleet
 * entitlement as active. The init block attaches click handlers to the buttons of the initial UI
 * state. It then collects the repository's fleet flow in viewModelScope, so each emission rewrites
 * the message and button visibility. Leave and delete first place a confirmation dialog in the UI
 * state. Confirming launches a coroutine that sets the button's loading flag, calls the
 * repository, clears the flag, then navigates back or shows a toast. Thrown errors are reported to
 * Sentry and shown as a network error toast.
 */
package midanix.ridemeter.screens.fleetsubscriptionwarning

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.repository.FleetRepository
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.StringWrapper

/**
 * The subscriptionRepository parameter is not a property here, so uses outside init resolve to the
 * member inherited from BaseViewModel.
 */
class FleetSubscriptionWarningViewModel(
    private val fleetRepository: FleetRepository,
    subscriptionRepository: SubscriptionRepository,
    private val supabaseRealtimeRepository: SupabaseRealtimeRepository,
) : BaseViewModel<FleetSubscriptionWarningUiState>(
    FleetSubscriptionWarningUiState(),
    subscriptionRepository = subscriptionRepository,
) {

    override val testTag = "fleet_subscription_warning"

    /**
     * Handlers are attached before the fleet flow starts, and later updates copy only visibility
     * and loading fields, so the onClick references set here survive every update.
     */
    init {
        // Wire up the button click handlers.
        updateUiState { state ->
            state.copy(
                contactUsButton = state.contactUsButton.copy(onClick = ::onContactUsClicked),
                deleteFleetButton = state.deleteFleetButton.copy(onClick = ::onDeleteFleetClicked),
                leaveFleetButton = state.leaveFleetButton.copy(onClick = ::onLeaveFleetClicked),
                recheckButton = state.recheckButton.copy(onClick = ::onRecheckClicked),
            )
        }

        // Runs once per ViewModel instance, so a screen that is resumed or recomposed is not
        // counted again.
        analyticsRepository.track("fleet_subscription_warning_screen_view")

        fleetRepository.fleet
            .onEach { fleet ->
                val fleetName = fleet?.name.orEmpty()
                // A null session, a null fleet or a user with no matching membership all make the
                // comparison below false, so the screen falls back to member mode.
                val currentUserId = supabaseRealtimeRepository.userSession?.user?.id
                val isOwner = fleet?.fleet_membership
                    ?.firstOrNull { it.profile_id == currentUserId }
                    ?.role == ApiService.FleetMembershipRole.OWNER

                // Chooses one of four messages from role times name presence; a null fleet or null
                // name becomes "" through orEmpty. For example, an OWNER of a fleet named "Night
                // Crew" gets the owner message formatted with "Night Crew", while a member of an
                // unnamed fleet gets the member no-name message.
                val message = if (isOwner) {
                    if (fleetName.isEmpty()) {
                        StringWrapper.fromResource(R.string.fleet_subscription_owner_message_no_name)
                    } else {
                        StringWrapper.fromResource(
                            R.string.fleet_subscription_owner_message_with_name,
                            fleetName,
                        )
                    }
                } else {
                    if (fleetName.isEmpty()) {
                        StringWrapper.fromResource(R.string.fleet_subscription_member_message_no_name)
                    } else {
                        StringWrapper.fromResource(
                            R.string.fleet_subscription_member_message_with_name,
                            fleetName,
                        )
                    }
                }

                // Delete and contact are shown only to owners and leave only to non-owners, so
                // exactly one of the two fleet actions is visible; the recheck button's visibility
                // is never changed here.
                updateUiState { state ->
                    state.copy(
                        descriptionText = message,
                        deleteFleetButton = state.deleteFleetButton.copy(isVisible = isOwner),
                        leaveFleetButton = state.leaveFleetButton.copy(isVisible = !isOwner),
                        contactUsButton = state.contactUsButton.copy(isVisible = isOwner),
                    )
                }
            }
            .launchIn(viewModelScope)

        // Entitlements are checked on creation and again on every resume below, so returning to
        // the screen re-evaluates them without a tap.
        subscriptionRepository.checkEntitlements()
    }

    override suspend fun screenResumedAction(context: Context) {
        subscriptionRepository.checkEntitlements()
    }

    private fun onRecheckClicked() {
        viewModelScope.launch {
            try {
                // Clearing errorMessage together with setting loading drops any stale error as
                // soon as a new attempt starts.
                updateUiState { state ->
                    state.copy(
                        recheckButton = state.recheckButton.copy(isLoading = true),
                        errorMessage = null,
                    )
                }
                analyticsRepository.track("fleet_subscription_warning_recheck")

                // Loading is cleared right after this call whether or not the entitlement was
                // restored, so the button becomes usable again when the user stays on the screen.
                val restored = subscriptionRepository.refreshEntitlements()

                updateUiState { state ->
                    state.copy(
                        recheckButton = state.recheckButton.copy(isLoading = false),
                    )
                }

                // Both the refresh result and the current premium fleet flag must be true;
                // otherwise the screen stays as is with no extra message.
                if (restored && subscriptionRepository.isPremiumFleetEnabled.value) {
                    analyticsRepository.track("fleet_subscription_warning_active")
                    navigateBack()
                }
            } catch (throwable: Throwable) {
                // The loading flag is reset here as well, because an exception from
                // refreshEntitlements skips the reset on the normal path.
                SentryCrashReporter.report(throwable)
                updateUiState { state ->
                    state.copy(
                        recheckButton = state.recheckButton.copy(isLoading = false),
                    )
                }
                sendNetworkErrorToast()
            }
        }
    }

    private fun onContactUsClicked() {
        // The chat is opened by whoever consumes the view effect; this method only emits it.
        sendViewEffect(BaseViewEffect.OpenIntercomChat)
    }

    private fun onLeaveFleetClicked() {
        // The dialog lives in UI state. Tapping No and dismissing outside the dialog both go
        // through dismissGeneralAlertDialog, and only Yes continues to onLeaveFleetConfirmed.
        updateUiState { state ->
            state.copy(
                generalAlertDialog = GeneralAlertDialog(
                    titleRes = R.string.leave_fleet,
                    messageRes = R.string.leave_fleet_confirmation,
                    isConfirmButtonVisible = true,
                    onConfirmButtonTapped = ::onLeaveFleetConfirmed,
                    confirmButtonStringRes = R.string.yes,
                    isDismissButtonVisible = true,
                    onDismissButtonTapped = { dismissGeneralAlertDialog() },
                    dismissButtonStringRes = R.string.no,
                    onDismissRequest = { dismissGeneralAlertDialog() },
                    testTag = "fleet_subscription_warning_leave_fleet_confirmation_dialog",
                ),
            )
        }
    }

    private fun onLeaveFleetConfirmed() {
        viewModelScope.launch {
            try {
                // Hiding the dialog in the same update that starts loading avoids a frame where
                // the dialog is still visible while the request runs.
                updateUiState { state ->
                    state.copy(
                        generalAlertDialog = null,
                        leaveFleetButton = state.leaveFleetButton.copy(isLoading = true),
                        errorMessage = null,
                    )
                }
                analyticsRepository.track("fleet_subscription_warning_leave_fleet_attempt")

                // A response that completes but is not successful gives a leave-specific toast,
                // while a thrown error goes to the catch block and gives the generic network
                // toast.
                val response = fleetRepository.leaveFleet()

                updateUiState { state ->
                    state.copy(
                        leaveFleetButton = state.leaveFleetButton.copy(isLoading = false),
                    )
                }

                if (response.isSuccessful) {
                    analyticsRepository.track("fleet_subscription_warning_leave_fleet_success")
                    // Leaving back out of the screen is the only outcome on success; the fleet
                    // flow is not consulted again.
                    navigateBack()
                } else {
                    analyticsRepository.track("fleet_subscription_warning_leave_fleet_failure")
                    sendViewEffect(
                        BaseViewEffect.ShowToast(
                            message = StringWrapper.fromResource(R.string.fleet_subscription_leave_failed),
                        ),
                    )
                }
            } catch (throwable: Throwable) {
                SentryCrashReporter.report(throwable)
                updateUiState { state ->
                    state.copy(
                        leaveFleetButton = state.leaveFleetButton.copy(isLoading = false),
                    )
                }
                sendNetworkErrorToast()
            }
        }
    }

    private fun onDeleteFleetClicked() {
        // Mirrors the leave flow: the dialog is held in state until the user answers, and Yes
        // continues to onDeleteFleetConfirmed.
        updateUiState { state ->
            state.copy(
                generalAlertDialog = GeneralAlertDialog(
                    titleRes = R.string.delete_fleet,
                    messageRes = R.string.delete_fleet_confirmation,
                    isConfirmButtonVisible = true,
                    onConfirmButtonTapped = ::onDeleteFleetConfirmed,
                    confirmButtonStringRes = R.string.yes,
                    isDismissButtonVisible = true,
                    onDismissButtonTapped = { dismissGeneralAlertDialog() },
                    dismissButtonStringRes = R.string.no,
                    onDismissRequest = { dismissGeneralAlertDialog() },
                    testTag = "fleet_subscription_warning_delete_fleet_confirmation_dialog",
                ),
            )
        }
    }

    private fun onDeleteFleetConfirmed() {
        viewModelScope.launch {
            try {
                updateUiState { state ->
                    state.copy(
                        generalAlertDialog = null,
                        deleteFleetButton = state.deleteFleetButton.copy(isLoading = true),
                        errorMessage = null,
                    )
                }
                analyticsRepository.track("fleet_subscription_warning_delete_fleet_attempt")

                // As with leaving, a completed but unsuccessful response shows a delete-specific
                // toast, and an exception shows the network toast.
                val response = fleetRepository.deleteFleet()

                updateUiState { state ->
                    state.copy(
                        deleteFleetButton = state.deleteFleetButton.copy(isLoading = false),
                    )
                }

                if (response.isSuccessful) {
                    analyticsRepository.track("fleet_subscription_warning_delete_fleet_success")
                    navigateBack()
                } else {
                    analyticsRepository.track("fleet_subscription_warning_delete_fleet_failure")
                    sendViewEffect(
                        BaseViewEffect.ShowToast(
                            message = StringWrapper.fromResource(R.string.fleet_subscription_delete_failed),
                        ),
                    )
                }
            } catch (throwable: Throwable) {
                SentryCrashReporter.report(throwable)
                // Resetting here keeps the delete button from staying in its loading state after a
                // thrown error.
                updateUiState { state ->
                    state.copy(
                        deleteFleetButton = state.deleteFleetButton.copy(isLoading = false),
                    )
                }
                sendNetworkErrorToast()
            }
        }
    }

    /**
     * Builds this ViewModel from the repositories' shared instances and ignores modelClass; the
     * unchecked cast assumes the caller asked for this class.
     */
    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return FleetSubscriptionWarningViewModel(
                FleetRepository.getInstance(),
                SubscriptionRepository.getInstance(),
                SupabaseRealtimeRepository.getInstance(),
            ) as T
        }
    }
}
