/*
 * Drives the screen for a user who has no fleet yet. It holds a FleetNewUserExperienceUiState,
 * wires its four buttons to click handlers, and turns clicks into view effects (a web page or a
 * chat) or into a dialog flag. Two flows run for the life of viewModelScope. One sends the user to
 * the fleet map once premium status, the fleet and permissions all allow it. The other keeps
 * button enablement and the welcome dialog in step with the fleet and permissions. The view reads
 * the state and calls the two dismiss methods to close dialogs.
 */
package midanix.ridemeter.screens.fleetnewuserexperience

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import midanix.ridemeter.FleetMapScreenRoute
import midanix.ridemeter.R
import midanix.ridemeter.common.composable.MeterButtonStyle
import midanix.ridemeter.common.util.FleetUrlUtil
import midanix.ridemeter.common.util.Utils
import midanix.ridemeter.repository.FleetRepository
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.button.ButtonState
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemState

/**
 * subscriptionRepository is only a constructor parameter: it is passed to BaseViewModel and read
 * once in init, while the fleet and profile repositories are kept for later reads.
 */
class FleetNewUserExperienceViewModel internal constructor(
    subscriptionRepository: SubscriptionRepository,
    private val fleetRepository: FleetRepository,
    private val profileRepository: ProfileRepository,
) : BaseViewModel<FleetNewUserExperienceUiState>(
        initialState = initialUiState(),
        subscriptionRepository = subscriptionRepository,
    ) {
    override val testTag: String = "fleet_new_user_experience"

    /**
     * initialUiState runs in the companion without an instance, so its buttons start with empty
     * onClick lambdas; this update swaps in the real handlers, and the later copy calls keep them
     * because they change only isEnabled.
     */
    init {
        // Set up button click handlers
        updateUiState { state ->
            state.copy(
                createFleetButton = state.createFleetButton.copy(onClick = ::onCreateFleetClicked),
                joinFleetButton = state.joinFleetButton.copy(onClick = ::onJoinFleetClicked),
                learnMoreButton = state.learnMoreButton.copy(onClick = ::onLearnMoreClicked),
                chatWithUsButton = state.chatWithUsButton.copy(onClick = ::onChatWithUsClicked),
            )
        }

        // Check for fleet and premium status, navigate if appropriate
        combine(
            subscriptionRepository.isPremiumFleetEnabled,
            fleetRepository.fleet,
            permissionRequestRepository.allPermissionsGranted,
        ) { isPremiumFleetEnabled, fleet, allPermissionsGranted ->
            if (fleet != null && isPremiumFleetEnabled && (Utils.isRunningInstrumentationTests() || allPermissionsGranted)) {
                // The combine block runs on every emission from any of the three flows once each
                // has emitted, so this effect can be sent again whenever one re-emits while the
                // condition still holds. Example: a fleet is present and premium is on, but
                // permissions are denied; there is no navigation unless instrumentation tests are
                // running, which skip the permission check.
                sendViewEffect(BaseViewEffect.NavigateToRoute(FleetMapScreenRoute, clearTop = true))
            }
        }
            .launchIn(viewModelScope)

        // Combine fleet check and permission check to update UI state
        permissionRequestRepository.allPermissionsGranted
            .combine(fleetRepository.fleet) { isPermissionsGranted, hasFleet ->
                updateUiState { uiState ->
                    val shouldEnableButtons = hasFleet == null
                    // hasFleet is the fleet value itself, and null means no fleet. With no fleet,
                    // create, join and learn more are enabled and chat is disabled; with a fleet
                    // it is the reverse, so chat is the only active button for a user who has a
                    // fleet but lacks premium or permissions. The welcome flag is recomputed on
                    // every emission, so a dismissal lasts only until either flow emits again with
                    // permissions not granted.
                    uiState.copy(
                        isWelcomeDialogVisible = !isPermissionsGranted,
                        // Update button states
                        createFleetButton = uiState.createFleetButton.copy(isEnabled = shouldEnableButtons),
                        joinFleetButton = uiState.joinFleetButton.copy(isEnabled = shouldEnableButtons),
                        learnMoreButton = uiState.learnMoreButton.copy(isEnabled = shouldEnableButtons),
                        chatWithUsButton = uiState.chatWithUsButton.copy(isEnabled = hasFleet != null),
                    )
                }
            }
            .launchIn(viewModelScope)
    }

    class Factory : ViewModelProvider.Factory {
        /**
         * The view model is built from each repository's getInstance, and modelClass is ignored,
         * so the unchecked cast holds only when this factory is asked for
         * FleetNewUserExperienceViewModel.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return FleetNewUserExperienceViewModel(
                SubscriptionRepository.getInstance(),
                FleetRepository.getInstance(),
                ProfileRepository.getInstance(),
            ) as T
        }
    }

    // Button click handlers
    private fun onCreateFleetClicked() {
        // Runs in viewModelScope so that the suspending profile read is cancelled along with the
        // view model.
        viewModelScope.launch {
            val fleetOnboardingUrl = try {
                // first() suspends until the user flow emits, so the effect below waits for it.
                // Any exception from this read or from the URL build falls back to the no-argument
                // onboarding URL.
                val profile = profileRepository.user.first()
                FleetUrlUtil.buildFleetOnboardingUrl(profile)
            } catch (e: Exception) {
                // Fallback to basic URL if profile can't be retrieved
                FleetUrlUtil.buildFleetOnboardingUrl()
            }
            // Sent once per click, after the URL has been settled.
            sendViewEffect(BaseViewEffect.NavigateToWebPage(fleetOnboardingUrl))
        }
    }

    /**
     * Only sets the flag; the view shows the join dialog from it and closes it through
     * dismissJoinFleetDialog.
     */
    private fun onJoinFleetClicked() {
        updateUiState { it.copy(isJoinFleetDialogVisible = true) }
    }

    fun dismissJoinFleetDialog() {
        updateUiState { it.copy(isJoinFleetDialogVisible = false) }
    }

    /**
     * Hides the welcome dialog only until the permission or fleet flow next emits.
     */
    fun dismissWelcomeDialog() {
        updateUiState { it.copy(isWelcomeDialogVisible = false) }
    }

    private fun onLearnMoreClicked() {
        // Opens a fixed help article as a web page effect.
        sendViewEffect(BaseViewEffect.NavigateToWebPage("https://help.vendor.example/articles/10453751-fleet-features"))
    }

    private fun onChatWithUsClicked() {
        // Reached only while a fleet exists, since this button is otherwise disabled.
        sendViewEffect(BaseViewEffect.OpenIntercomChat)
    }

    companion object {
        /**
         * These defaults hold until the second flow in init first emits. Both dialogs are hidden,
         * the three onboarding buttons are enabled and chat is disabled, which matches the
         * no-fleet case.
         */
        private fun initialUiState(): FleetNewUserExperienceUiState {
            // The five value-proposition items are static; no update in this view model touches
            // them.
            return FleetNewUserExperienceUiState(
                isWelcomeDialogVisible = false,
                isJoinFleetDialogVisible = false,
                createFleetButton = ButtonState(
                    testTag = "create_fleet_button",
                    text = StringWrapper.Resource(R.string.create_a_fleet),
                    isEnabled = true,
                    isVisible = true,
                    style = MeterButtonStyle.Primary,
                    onClick = {},
                ),
                joinFleetButton = ButtonState(
                    testTag = "join_fleet_button",
                    text = StringWrapper.Resource(R.string.join_a_fleet),
                    isEnabled = true,
                    isVisible = true,
                    style = MeterButtonStyle.Primary,
                    onClick = {},
                ),
                learnMoreButton = ButtonState(
                    testTag = "learn_more_fleet_button",
                    text = StringWrapper.Resource(R.string.learn_more_about_fleet),
                    isEnabled = true,
                    isVisible = true,
                    style = MeterButtonStyle.Secondary,
                    onClick = {},
                ),
                chatWithUsButton = ButtonState(
                    testTag = "chat_with_us_button",
                    text = StringWrapper.Resource(R.string.chat_with_us_to_enable_fleet),
                    isEnabled = false,
                    isVisible = true,
                    style = MeterButtonStyle.Primary,
                    onClick = {},
                ),
                valuePropositionListItems = listOf(
                    ListItemState(
                        testTag = "revenue_tracking_item",
                        headlineText = StringWrapper.Resource(R.string.revenue_tracking_console),
                        supportingText = StringWrapper.Resource(R.string.monitor_the_earnings_of_each_driver_through_our_comprehensive_fleet_console_gain_insights_into_profits_to_better_manage_business_growth),
                    ),
                    ListItemState(
                        testTag = "dynamic_fare_item",
                        headlineText = StringWrapper.Resource(R.string.dynamic_fare_management),
                        supportingText = StringWrapper.Resource(R.string.adjust_and_manage_fare_settings_seamlessly_changes_sync_across_all_drivers_in_real_time_ensuring_uniformity_and_efficiency),
                    ),
                    ListItemState(
                        testTag = "real_time_tracking_item",
                        headlineText = StringWrapper.Resource(R.string.real_time_driver_tracking),
                        supportingText = StringWrapper.Resource(R.string.keep_a_tab_on_each_driver_s_location_using_real_time_gps_tracking_enhance_operational_control_and_provide_customers_with_accurate_eta_s_for_a_smoother_service_experience),
                    ),
                    ListItemState(
                        testTag = "efficient_dispatch_item",
                        headlineText = StringWrapper.Resource(R.string.efficient_driver_dispatch),
                        supportingText = StringWrapper.Resource(R.string.dispatch_drivers_with_ease_based_on_their_real_time_location_and_availability),
                    ),
                    ListItemState(
                        testTag = "more_features_item",
                        headlineText = StringWrapper.Resource(R.string.and_more_features),
                        supportingText = StringWrapper.Resource(R.string.explore_additional_functionalities_designed_to_streamline_your_operations_our_platform_is_continuously_evolving_offering_new_tools_to_keep_your_business_ahead),
                    )
                )
            )
        }
    }
}
