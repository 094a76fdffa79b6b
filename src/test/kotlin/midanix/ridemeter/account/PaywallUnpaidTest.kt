/*
 * Starts OnboardingViewModel at the custom plan results step for a driver with no subscription and
 * checks what the paywall does. Moving on from that step makes the skip-paywall text visible
 * without completing onboarding or enabling either subscription flag. onSkipPaywall then hides
 * that text and lets onboarding complete, with Pro still off and no generated fares.
 */
package midanix.ridemeter.account

import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.screens.onboarding.OnboardingStep
import midanix.ridemeter.screens.onboarding.OnboardingViewModel
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The paywall is shown to an unpaid driver and grants nothing. */
@RunWith(RobolectricTestRunner::class)
class PaywallUnpaidTest {
    @After fun finishMainWork() = drainMainLooper()

    @Test
    fun onboardingPaywallLeavesAnUnpaidDriverWithTheSkipChoice() {
        val vm = OnboardingViewModel.Factory(OnboardingStep.VALUE_PROP_CUSTOM_PLAN_RESULTS)
            .create(OnboardingViewModel::class.java)
        idleUntil { vm.uiState.value.currentStep == OnboardingStep.VALUE_PROP_CUSTOM_PLAN_RESULTS }
        // Before onNextStep the skip choice is hidden; it appears only once the paywall is
        // reached.
        assertFalse(vm.uiState.value.isSkipPaywallTextVisible)

        vm.onNextStep()

        idleUntil { vm.uiState.value.isSkipPaywallTextVisible }
        assertFalse(vm.uiState.value.isCompletingOnboarding)
        assertFalse(SubscriptionRepository.getInstance().isMeterProEnabled.value)
        assertFalse(SubscriptionRepository.getInstance().isPremiumFleetEnabled.value)
    }

    @Test
    fun skippingThePaywallCompletesOnboardingWithoutPro() {
        val vm = OnboardingViewModel.Factory(OnboardingStep.VALUE_PROP_CUSTOM_PLAN_RESULTS)
            .create(OnboardingViewModel::class.java)
        idleUntil { vm.uiState.value.currentStep == OnboardingStep.VALUE_PROP_CUSTOM_PLAN_RESULTS }
        vm.onNextStep()
        idleUntil { vm.uiState.value.isSkipPaywallTextVisible }

        vm.onSkipPaywall()
        // This is checked without idling, so onSkipPaywall must hide the text before it returns.
        // Completion keeps running and is awaited on the next line.
        assertFalse(vm.uiState.value.isSkipPaywallTextVisible)
        idleUntil { !vm.uiState.value.isCompletingOnboarding }
        assertFalse(SubscriptionRepository.getInstance().isMeterProEnabled.value)
        assertTrue(vm.uiState.value.generatedFares.isEmpty())
    }
}
