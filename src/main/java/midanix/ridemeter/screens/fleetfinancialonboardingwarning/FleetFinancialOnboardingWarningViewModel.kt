/*
 * Drives a screen warning that the fleet's financial (Stripe) setup is unfinished, offering to
 * start onboarding, delete the fleet or leave it. Two flows collected from construction feed the
 * shared UI state: the fleet flow sets the description and which of the delete or leave buttons
 * shows, and the financial info flow either closes the screen or clears the setup spinner. Button
 * click handlers are attached only inside the fleet collector. Delete and leave first raise a
 * confirmation dialog, then call the repository, toggle that button's loading flag, and either
 * navigate back or show a toast.
 */
package midanix.ridemeter.screens.fleetfinancialonboardingwarning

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
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.StringWrapper

class FleetFinancialOnboardingWarningViewModel(
  private val fleetRepository: FleetRepository,
  private val profileRepository: ProfileRepository,
  private val supabaseRealtimeRepository: SupabaseRealtimeRepository,
) : BaseViewModel<FleetFinancialOnboardingWarningUiState>(
  FleetFinancialOnboardingWarningUiState(),
) {

  override val testTag = "fleet_financial_onboarding_warning"

  /**
   * Both collectors run in viewModelScope, so they stop when the view model is cleared.
   */
  init {
    fleetRepository.fleet
      .onEach { fleet ->
        val fleetName = fleet?.name.orEmpty()
        // With no session the id is null, so no member with a non-null profile_id matches, the
        // user is treated as a non-owner and the leave button shows.
        val userId = supabaseRealtimeRepository.userSession?.user?.id
        val currentMember = fleet?.fleet_membership?.find { it.profile_id == userId }
        // Exactly one of delete and leave is visible: role OWNER shows delete and hides leave,
        // while any other role or no matching member does the opposite.
        val isCurrentUserOwner = currentMember?.role == ApiService.FleetMembershipRole.OWNER
        // A null fleet also lands here, because orEmpty turns its missing name into an empty
        // string.
        val descriptionStringWrapper = if (fleetName.isEmpty()) {
          StringWrapper.fromResource(R.string.fleet_financial_setup_required_description_no_name)
        } else {
          StringWrapper.fromResource(
            R.string.fleet_financial_setup_required_description_with_name,
            fleetName,
          )
        }
        // copy keeps the other fields, such as loading flags and any open dialog, so a fleet
        // update does not reset an action in progress.
        updateUiState { currentUiState ->
          currentUiState.copy(
            descriptionText = descriptionStringWrapper,
            stripeSetupButton = currentUiState.stripeSetupButton.copy(
              onClick = ::onStripeSetupClicked,
            ),
            deleteFleetButton = currentUiState.deleteFleetButton.copy(
              isVisible = isCurrentUserOwner,
              onClick = ::onDeleteFleetClicked,
            ),
            leaveFleetButton = currentUiState.leaveFleetButton.copy(
              isVisible = !isCurrentUserOwner,
              onClick = ::onLeaveFleetClicked,
            ),
          )
        }
      }.launchIn(viewModelScope)

    profileRepository
      .stripeFinancialInfo
      .onEach { stripeFinancialInfo ->
        val onboardingUrl = stripeFinancialInfo?.account?.onboardingUrl
        // A null financial info, a null account or a null URL all take this branch, which counts
        // as onboarding finished, records success and closes the screen.
        if (onboardingUrl == null) {
          analyticsRepository.track("fleet_financial_onboarding_success")
          navigateBack()
        } else {
          // A URL still present means onboarding is pending, so only the spinner set by
          // onStripeSetupClicked is cleared, for example when the info refreshes after the user
          // returns from the flow.
          updateUiState { currentUiState ->
            currentUiState.copy(
              stripeSetupButton = currentUiState.stripeSetupButton.copy(
                isLoading = false,
              ),
            )
          }
        }
      }.launchIn(viewModelScope)
  }

  /**
   * Does not open the URL itself; it emits a view effect for the screen to handle. The spinner
   * stays on until the financial info flow emits again or this call throws.
   */
  private fun onStripeSetupClicked() {
    viewModelScope.launch {
      try {
        updateUiState { currentUiState ->
          currentUiState.copy(
            stripeSetupButton = currentUiState.stripeSetupButton.copy(
              isLoading = true,
            ),
            errorMessage = null,
          )
        }
        analyticsRepository.track("fleet_financial_onboarding_attempt")
        sendViewEffect(BaseViewEffect.ShowStripeOnboardingFlow)
      } catch (error: Throwable) {
        // On failure the spinner is reset here, because no later financial info emission can be
        // relied on to clear it.
        SentryCrashReporter.report(error)
        updateUiState { currentUiState ->
          currentUiState.copy(
            stripeSetupButton = currentUiState.stripeSetupButton.copy(
              isLoading = false,
            ),
          )
        }
        sendNetworkErrorToast()
      }
    }
  }

  /**
   * Only opens the dialog; the network call waits for onLeaveFleetConfirmed, and both dismiss
   * paths just close the dialog.
   */
  private fun onLeaveFleetClicked() {
    updateUiState { currentUiState ->
      currentUiState.copy(
        generalAlertDialog = GeneralAlertDialog(
          isConfirmButtonVisible = true,
          isDismissButtonVisible = true,
          titleRes = R.string.leave_fleet,
          messageRes = R.string.leave_fleet_confirmation,
          confirmButtonStringRes = R.string.yes,
          onConfirmButtonTapped = ::onLeaveFleetConfirmed,
          isConfirmButtonDestructive = true,
          dismissButtonStringRes = R.string.no,
          onDismissButtonTapped = ::dismissGeneralAlertDialog,
          onDismissRequest = ::dismissGeneralAlertDialog,
          testTag = "fleet_financial_onboarding_leave_fleet_confirmation_dialog",
        ),
      )
    }
  }

  private fun onLeaveFleetConfirmed() {
    viewModelScope.launch {
      try {
        // The dialog closes and the spinner starts before the suspending call, so the user sees
        // progress rather than a dialog that is still open.
        updateUiState { currentUiState ->
          currentUiState.copy(
            generalAlertDialog = null,
            leaveFleetButton = currentUiState.leaveFleetButton.copy(
              isLoading = true,
            ),
            errorMessage = null,
          )
        }
        analyticsRepository.track("fleet_financial_onboarding_leave_fleet_attempt")
        val response = fleetRepository.leaveFleet()
        // The loading flag is reset before branching, so it clears for both a successful and an
        // unsuccessful response.
        updateUiState { currentUiState ->
          currentUiState.copy(
            leaveFleetButton = currentUiState.leaveFleetButton.copy(
              isLoading = false,
            ),
          )
        }
        // A non-success status does not throw, so it gets a leave-specific toast. Thrown errors go
        // to the catch block and get the generic network toast.
        if (response.isSuccessful) {
          analyticsRepository.track("fleet_financial_onboarding_leave_fleet_success")
          navigateBack()
        } else {
          analyticsRepository.track("fleet_financial_onboarding_leave_fleet_failure")
          sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.fleet_financial_leave_failed)))
        }
      } catch (error: Throwable) {
        SentryCrashReporter.report(error)
        updateUiState { currentUiState ->
          currentUiState.copy(
            leaveFleetButton = currentUiState.leaveFleetButton.copy(
              isLoading = false,
            ),
          )
        }
        sendNetworkErrorToast()
      }
    }
  }

  /**
   * Same confirmation pattern as leave, but this dialog confirms into onDeleteFleetConfirmed.
   */
  private fun onDeleteFleetClicked() {
    updateUiState { currentUiState ->
      currentUiState.copy(
        generalAlertDialog = GeneralAlertDialog(
          isConfirmButtonVisible = true,
          isDismissButtonVisible = true,
          titleRes = R.string.delete_fleet,
          messageRes = R.string.delete_fleet_confirmation,
          confirmButtonStringRes = R.string.yes,
          onConfirmButtonTapped = ::onDeleteFleetConfirmed,
          isConfirmButtonDestructive = true,
          dismissButtonStringRes = R.string.no,
          onDismissButtonTapped = ::dismissGeneralAlertDialog,
          onDismissRequest = ::dismissGeneralAlertDialog,
          testTag = "fleet_financial_onboarding_delete_fleet_confirmation_dialog",
        ),
      )
    }
  }

  /**
   * Follows the same sequence as onLeaveFleetConfirmed: close the dialog, show the spinner, call
   * the repository, clear the spinner, then navigate back on success or show a toast on failure.
   */
  private fun onDeleteFleetConfirmed() {
    viewModelScope.launch {
      try {
        updateUiState { currentUiState ->
          currentUiState.copy(
            generalAlertDialog = null,
            deleteFleetButton = currentUiState.deleteFleetButton.copy(
              isLoading = true,
            ),
            errorMessage = null,
          )
        }
        analyticsRepository.track("fleet_financial_onboarding_delete_fleet_attempt")
        val response = fleetRepository.deleteFleet()
        updateUiState { currentUiState ->
          currentUiState.copy(
            deleteFleetButton = currentUiState.deleteFleetButton.copy(
              isLoading = false,
            ),
          )
        }
        if (response.isSuccessful) {
          analyticsRepository.track("fleet_financial_onboarding_delete_fleet_success")
          navigateBack()
        } else {
          analyticsRepository.track("fleet_financial_onboarding_delete_fleet_failure")
          sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.fleet_financial_delete_failed)))
        }
      } catch (error: Throwable) {
        SentryCrashReporter.report(error)
        updateUiState { currentUiState ->
          currentUiState.copy(
            deleteFleetButton = currentUiState.deleteFleetButton.copy(
              isLoading = false,
            ),
          )
        }
        sendNetworkErrorToast()
      }
    }
  }

  /**
   * Builds the view model from the repositories' shared instances. The unchecked cast holds only
   * when the requested class is this view model.
   */
  class Factory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      return FleetFinancialOnboardingWarningViewModel(
        fleetRepository = FleetRepository.getInstance(),
        profileRepository = ProfileRepository.getInstance(),
        supabaseRealtimeRepository = SupabaseRealtimeRepository.getInstance(),
      ) as T
    }
  }
}
