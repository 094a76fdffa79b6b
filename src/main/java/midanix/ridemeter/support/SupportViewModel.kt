/*
 * Backs the support screen: click handlers open external apps (browser, Play Store, email
 * chooser), write settings through DataStoreRepository, or emit one-shot navigation effects.
 * Pro-only actions read InAppPurchaseUtil's pro flag at click time and send NavigateToSubscribePro
 * when it is false. UI state is a Compose-observable night-mode dialog flag, plus flows for login
 * status and view effects. Every link goes through startActionViewIntent, which adds the
 * back-stack flags and shows a toast if no app can open the link.
 */
package midanix.ridemeter.support

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import midanix.ridemeter.R
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.pro.InAppPurchaseUtil
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.utils.SharedPreferencesUtils
import midanix.ridemeter.utils.SocialUtils

class SupportViewModel : ViewModel() {

    private val _isLoggedIn = MutableStateFlow(false)
    /**
     * Mapped from the Supabase auth session status flow, so it emits true only while the status is
     * Authenticated and updates on every sign-in or sign-out. It does not read _isLoggedIn.
     */
    val isLoggedIn: Flow<Boolean> =
        SupabaseRealtimeRepository.getInstance().supabase.auth.sessionStatus.map {
            it is SessionStatus.Authenticated
        }

    private val _isMeterProEnabled = MutableStateFlow(false)
    private val isMeterProEnabled: StateFlow<Boolean> = _isMeterProEnabled
    /**
     * Set to true only by onNightModeClicked for pro users, and cleared only by
     * dismissNightModeDialog.
     */
    var isShowingNightModeDialog by mutableStateOf(false)
        private set


    sealed class ViewEffect {
        data object NavigateToLanguagePicker : ViewEffect()
        data object NavigateToSubscribePro : ViewEffect()
    }

    /**
     * Created with the default capacity, so send suspends until a collector takes the effect.
     * receiveAsFlow hands each effect to a single collector exactly once, so a new subscriber
     * never replays an old navigation.
     */
    private val _viewEffects = Channel<ViewEffect>()
    val viewEffects: Flow<ViewEffect> = _viewEffects.receiveAsFlow()


    /**
     * Ignores modelClass and always builds a SupportViewModel, so use it only to request this
     * type.
     */
    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return SupportViewModel() as T
        }
    }

    init {
        viewModelScope.launch {
            // Runs once when the view model is built and stores a snapshot. Later session changes
            // reach the UI through isLoggedIn, not through this field.
            _isLoggedIn.value = SupabaseRealtimeRepository.getInstance().isLoggedIn()
        }
    }

    /**
     * Handles the click event for deleting the ride history.
     * @param context The application context.
     */
    fun onDeleteRideHistory(context: Context) { // Context still needed for utility
        // Passes the realtime repository singleton along with the context. What gets deleted is
        // decided inside SharedPreferencesUtils.
        SharedPreferencesUtils.deleteHistory(context, SupabaseRealtimeRepository.getInstance())
    }

    /**
     * Handles the click event for mailing the support email.
     * @param context The application context.
     */
    fun onEmailUsClicked(context: Context) {
        val isProEnabled = InAppPurchaseUtil.getInstance().isMeterProEnabled.value
        val subjectString = context.getString(R.string.support_email_subject)
        val message = ""

        sendSupportMail(context, subjectString, message)
    }

    /**
     * Handles the click event to enable/disable night mode.
     */
    fun onNightModeClicked() {
        // Reads the pro flag's current value once instead of observing it. A non-pro user gets a
        // subscribe navigation effect instead of the dialog.
        if (InAppPurchaseUtil.getInstance().isMeterProEnabled.value) {
            isShowingNightModeDialog = true
        } else {
            viewModelScope.launch {
                _viewEffects.send(ViewEffect.NavigateToSubscribePro)
            }
        }
    }

    /**
     * Handles the click event to dismiss the night modeShowing dialog.
     */
    fun dismissNightModeDialog() {
        isShowingNightModeDialog = false
    }

    /**
     * Handles the click event to enable/disable the always-on minimum fare.
     * @param isChecked The new state of the checkbox.
     */
    fun onAdjustFareClicked(context: Context, isChecked: Boolean) {
        // Same pro gating as night mode. The DataStore write runs in viewModelScope, so it is
        // cancelled if the view model is cleared first.
        if (InAppPurchaseUtil.getInstance().isMeterProEnabled.value) {
            viewModelScope.launch {
                DataStoreRepository.getInstance().isMinimumFareAlwaysOn(isChecked)
            }
        } else {
            viewModelScope.launch { _viewEffects.send(ViewEffect.NavigateToSubscribePro) }
        }
    }

    /**
     * Handles the click event to open the Discord link.
     * @param context The application context.
     */
    fun onDiscordClicked(context: Context) {
        startActionViewIntent(context, SocialUtils.getDiscordPageURL(context))
    }

    /**
     * Handles the click event to open the About Meter page.
     * @param context The application context.
     */
    fun onAboutClicked(context: Context) {
        startActionViewIntent(context, "http://company.example")
    }

    /**
     * Handles the click event to open the Play Store page for rating.
     * @param context The application context.
     */
    fun onRateMeterClicked(context: Context) {
        // Tries the market: scheme first, which only a store app can handle. If nothing resolves
        // it, the catch falls back to the web listing through startActionViewIntent, which shows a
        // toast if that fails too.
        val marketIntent = Intent(
            Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}")
        )
        setBackStackFlags(marketIntent)
        try {
            context.startActivity(marketIntent)
        } catch (_: ActivityNotFoundException) {
            startActionViewIntent(
                context,
                "http://play.google.com/store/apps/details?id=${context.packageName}"
            )
        }
    }

    /**
     * Handles the click event to open the privacy policy.
     * @param context The application context.
     */
    fun onPrivacyPolicyClicked(context: Context) {
        startActionViewIntent(context, "http://www.company.example/privacy")
    }

    /**
     * Sends a support email.
     * @param context The application context.
     * @param subject The email subject.
     * @param message The email body.
     */
    private fun sendSupportMail(context: Context, subject: String, message: String) {
        // The recipient is read from Remote Config on every send. EXTRA_EMAIL expects a String
        // array, even for a single address.
        val emailAddresses = arrayOf(
            FirebaseRemoteConfig.getInstance().getString(
                "meter_support_email_address"
            )
        )

        val intent =
            Intent(Intent.ACTION_SEND).apply {
                type = "message/rfc822" // More specific MIME type for email
                putExtra(Intent.EXTRA_EMAIL, emailAddresses)
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_TEXT, message)
            }

        // Wrapping the intent in a chooser shows the app picker on every send, with a title from
        // resources.
        context.startActivity(
            Intent.createChooser(
                intent,
                context.getString(R.string.support_send_mail_intent_chooser)
            )
        )
    }

    /**
     * Starts an intent with ACTION_VIEW.
     * @param context The application context.
     * @param url The URL to open.
     */
    private fun startActionViewIntent(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        setBackStackFlags(intent)
        // startActivity throws ActivityNotFoundException when no installed app handles the URI.
        // Catching it keeps the click from crashing the screen and shows the exception message in
        // a toast instead.
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, e.localizedMessage, Toast.LENGTH_LONG).show()
            e.printStackTrace()
        }
    }

    /**
     * Sets flags for the intent to manage the back stack.
     * @param intent The intent to modify.
     */
    private fun setBackStackFlags(intent: Intent) {
        // With NEW_DOCUMENT, MULTIPLE_TASK makes every click open a fresh task rather than bring
        // an existing one forward.
        intent.addFlags(
            // Keep the opened activity out of the history stack.
            Intent.FLAG_ACTIVITY_NO_HISTORY or
                    // Open the target as its own document in a separate task.
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        )
    }

    /**
     * Suspends until DataStore emits its first preferences value and returns a one-time snapshot.
     * Later changes to the multiplier are not delivered.
     */
    suspend fun getInitialSurgeMultiplier(): Float {
        return DataStoreRepository.getInstance().userPreferencesFlow.first().surgeGlobalMultiplier
    }

    /**
     * Passes nightMode to DataStore unchanged. It leaves isShowingNightModeDialog as it is, so
     * closing the dialog takes a separate dismissNightModeDialog call.
     */
    fun onNightModeSelected(nightMode: Int) {
        viewModelScope.launch {
            DataStoreRepository.getInstance().run { setNightMode(convertIntToNightModeBoolean(nightMode)) }
        }
    }

    /**
     * Sends the subscribe effect without checking the pro flag, unlike the gated handlers above.
     */
    fun onShowMeterProUpgrade() {
        viewModelScope.launch {
            _viewEffects.send(ViewEffect.NavigateToSubscribePro)
        }
    }

}
