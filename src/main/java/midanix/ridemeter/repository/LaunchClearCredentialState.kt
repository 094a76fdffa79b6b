/*
 * Clears the platform Credential Manager state in a coroutine launched on the repository's scope,
 * so the caller returns at once; only a provider-configuration failure is caught, and it goes to
 * crash reporting.
 */
package midanix.ridemeter.repository

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.exceptions.ClearCredentialProviderConfigurationException
import kotlinx.coroutines.launch
import midanix.ridemeter.logging.SentryCrashReporter

private fun SupabaseRealtimeRepository.launchClearCredentialState() {
    scope.launch {
        try {
            val credentialManager = CredentialManager.create(application)
            val request = ClearCredentialStateRequest()
            credentialManager.clearCredentialState(request)
        } catch (e: ClearCredentialProviderConfigurationException) {
            SentryCrashReporter.report(e)
        }
    }
}
