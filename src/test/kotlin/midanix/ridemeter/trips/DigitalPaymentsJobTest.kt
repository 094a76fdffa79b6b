/*
 * Signs in and drives the financial details and Stripe onboarding view models against the local
 * server. The financial details load is expected to end in ERROR and is then retried. The
 * onboarding test reads an account session secret that the server creates.
 */
package midanix.ridemeter.trips

import android.app.Application
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.StripeOnboardingViewModel
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.screens.base.uistate.LoadingState
import midanix.ridemeter.screens.financialdetails.FinancialDetailsViewModel
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Digital payments. The local server has no Stripe account to connect, so the financial
 * details report payments as unavailable; connecting goes through Stripe Connect (a stand-in
 * here) with an account session the server creates.
 */
@RunWith(RobolectricTestRunner::class)
class DigitalPaymentsJobTest {
    @Before
    fun setUp() {
        Trips.signIn()
    }

    @Test
    fun financialDetailsFromTheServerShowPaymentsUnavailable() {
        val settings = settingsViewModel()
        awaitUntil { settings.uiState.value.digitalPaymentsSection != null }
        settings.row("view_financial_details_list_item")

        val vm = Trips.viewModel<FinancialDetailsViewModel>(FinancialDetailsViewModel.Factory())
        // ERROR is the expected end state here, since the server has no Stripe account to report.
        awaitUntil { vm.uiState.value.primaryLoadingState == LoadingState.ERROR }
        assertNull(ProfileRepository.getInstance().stripeFinancialInfo.value)
        assertNull(vm.uiState.value.availableBalance)

        // The short idle lets the retry start before the next wait, so that wait cannot pass on
        // the earlier ERROR alone.
        vm.onRetry()
        idleFor(500)
        awaitUntil { vm.uiState.value.primaryLoadingState == LoadingState.ERROR }
    }

    @Test
    fun stripeOnboardingGetsAnAccountSessionFromTheServer() {
        // Built directly with the application, not through a factory.
        val vm = StripeOnboardingViewModel(Trips.context as Application)
        vm.initializeManager()
        awaitUntil { vm.manager.value != null }
        val secret = runBlocking { vm.profileRepository.createStripeAccountSession() }
        // The local server's session secrets begin with accs_local_.
        assertTrue(secret!!.startsWith("accs_local_"))
    }
}
