// A stand-in for Stripe Connect's embedded components (EmbeddedComponentManager, FetchClientSecret),
// which no registry serves here. There is no Connect web view to present: showing the account
// onboarding still asks the app's FetchClientSecret for an account session, as the real component
// does before it loads, then logs that onboarding cannot be presented and closes at once.
package com.stripe.android.connect

import android.util.Log
import androidx.activity.ComponentActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

fun interface FetchClientSecret {
    suspend fun fetchClientSecret(): String?
}

class EmbeddedComponentManager(
    private val publishableKey: String,
    private val fetchClientSecret: FetchClientSecret,
) {
    fun createAccountOnboardingController(activity: FragmentActivity) = AccountOnboardingController(activity, this)

    internal suspend fun fetchClientSecret(): String? = fetchClientSecret.fetchClientSecret()

    companion object {
        /** The real SDK registers its activity-result launchers here; the stand-in has none. */
        fun onActivityCreate(activity: ComponentActivity) {}
    }
}

class AccountOnboardingController internal constructor(
    private val activity: FragmentActivity,
    private val manager: EmbeddedComponentManager,
) {
    fun show() {
        activity.lifecycleScope.launch {
            val secret = manager.fetchClientSecret()
            Log.w(TAG, "Account onboarding cannot be presented here (account session ${if (secret == null) "not created" else "created"}); closed")
        }
    }

    private companion object {
        const val TAG = "StripeConnect"
    }
}
