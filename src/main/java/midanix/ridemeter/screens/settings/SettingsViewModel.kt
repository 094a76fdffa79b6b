/*
 * Builds the rows of a settings screen and reacts to taps on them. Each internal get...Section
 * method returns a pair of section title and ordered ListItemState rows, and each tappable row
 * holds a reference to one handler in this class, so rows and handlers change together. Handlers
 * act in one of five ways: writing settingDialog or generalAlertDialog through updateUiState,
 * sending a BaseViewEffect, calling navigateToRoute, gating work behind executeIfMeterProEnabled
 * with a placement id, or launching a coroutine that reads or writes a repository. The init block
 * starts SettingsUiStateCollector in viewModelScope with this instance, and onDialogDismissed
 * resets the settings dialog to NONE.
 */
package midanix.ridemeter.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.CurrencyExchange
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.HourglassBottom
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.MonetizationOn
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material.icons.filled.RateReview
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.Hail
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.superwall.sdk.Superwall
import com.superwall.sdk.paywall.presentation.PaywallPresentationHandler
import com.superwall.sdk.paywall.presentation.register

import io.intercom.android.sdk.Intercom
import io.sentry.Sentry
import io.sentry.protocol.Feedback

import java.util.Currency
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import midanix.ridemeter.ComponentLibraryScreenRoute
import midanix.ridemeter.CustomerCenterRoute
import midanix.ridemeter.FinancialDetailsScreenRoute
import midanix.ridemeter.ManageSubscriptionScreenRoute
import midanix.ridemeter.ProfileScreenRoute
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.common.currency.CurrencyAmount
import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.logging.SentryLogger
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.models.DispatchLocation
import midanix.ridemeter.models.DispatchStatus
import midanix.ridemeter.models.Location
import midanix.ridemeter.models.UserPreferences
import midanix.ridemeter.repository.CurrencyRepository
import midanix.ridemeter.repository.DeveloperOptionsRepository
import midanix.ridemeter.repository.DispatchRepository
import midanix.ridemeter.repository.FleetRepository
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.IconWrapper
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemState
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemTrailingContent
import midanix.ridemeter.sql.SqliteUtils

/**
 * The first six parameters have no defaults and must be passed in, as Factory does. The dispatch
 * and developer-options repositories fall back to their getInstance() objects when omitted, so a
 * caller may pass other instances. subscriptionRepository is not declared as a property here; it
 * is only forwarded to BaseViewModel.
 */
class SettingsViewModel(
    internal val profileRepository: ProfileRepository,
    internal val currencyRepository: CurrencyRepository,
    subscriptionRepository: SubscriptionRepository,
    internal val apiService: ApiService,
    internal val sqliteUtils: SqliteUtils,
    internal val fleetRepository: FleetRepository,
    private val dispatchRepository: DispatchRepository = DispatchRepository.getInstance(),
    private val developerOptionsRepository: DeveloperOptionsRepository = DeveloperOptionsRepository.getInstance(),
) : BaseViewModel<SettingsUiState>(
    initialState = SettingsUiState(),
    subscriptionRepository = subscriptionRepository,
) {
    /**
     * Returns the fixed tag "settings" on every read, overriding the base view model's testTag.
     */
    override val testTag: String get() = "settings"

    companion object {
        /**
         * Placement identifiers passed to executeIfMeterProEnabled by the gated handlers, one per
         * gated setting; the wait-time fee and currency handlers use none.
         */
        private const val MINIMUM_FARE_ALWAYS_ON_PAYWALL_ID =
            "minimum_fare_always_on_paywall"
        private const val SURGE_PAYWALL_ID = "surge_paywall"
        private const val DISTANCE_UNIT_PAYWALL_ID = "distance_unit_paywall"
        private const val NIGHT_MODE_PAYWALL_ID = "night_mode_paywall"
        private const val GPS_ACCURACY_PAYWALL_ID = "gps_accuracy_paywall"
    }

    /**
     * Holds the six dependencies that SettingsViewModel has no defaults for, so a
     * ViewModelProvider can build it; the dispatch and developer-options repositories are left to
     * their constructor defaults.
     */
    class Factory(
        internal val profileRepository: ProfileRepository,
        internal val currencyRepository: CurrencyRepository,
        private val subscriptionRepository: SubscriptionRepository,
        internal val apiService: ApiService,
        internal val sqliteUtils: SqliteUtils,
        internal val fleetRepository: FleetRepository,
    ) : ViewModelProvider.Factory {
        /**
         * Builds a new SettingsViewModel from the stored dependencies on each call and returns it
         * as T.
         */
        override fun <T : ViewModel> create(
            modelClass: Class<T>
        ): T {
            // T is erased at run time, so the cast from SettingsViewModel to T cannot be checked
            // and the warning is suppressed.
            @Suppress("UNCHECKED_CAST")
            return SettingsViewModel(
                profileRepository = profileRepository,
                currencyRepository = currencyRepository,
                subscriptionRepository = subscriptionRepository,
                apiService = apiService,
                sqliteUtils = sqliteUtils,
                fleetRepository = fleetRepository,
            ) as T
        }
    }

    /**
     * Starts the state collector once per view model instance in viewModelScope, so it ends when
     * the view model is cleared; this@SettingsViewModel is needed because inside launch the
     * receiver `this` is the CoroutineScope.
     */
    init {
        viewModelScope.launch {
            SettingsUiStateCollector(subscriptionRepository, this@SettingsViewModel).collectUiState()
        }
    }

    /**
     * Fetches the financial info on the IO dispatcher each time the screen resumes; the
     * CoroutineScope is created per call and is independent of viewModelScope.
     */
    fun onResume() {
        CoroutineScope(Dispatchers.IO).launch {
            profileRepository.fetchStripeFinancialInfo()
        }
    }

    /**
     * Refresh hook from BaseViewModel; runs the same fetch as onResume but suspends in the
     * caller's coroutine instead of starting a new one.
     */
    override suspend fun refreshAction() {
        profileRepository.fetchStripeFinancialInfo()
    }

    /**
     * A single fixed row that opens the profile screen; no state is read, so every call gives the
     * same result.
     */
    internal fun getProfileSection(): Pair<StringWrapper, List<ListItemState>> {
        val section =
            StringWrapper.fromResource(R.string.profile)
        val myProfileItem =
            ListItemState(
                testTag = "profile_list_item",
                headlineText =
                    StringWrapper.fromResource(
                        R.string.my_profile,
                    ),
                leadingIcon = IconWrapper.fromVector(Icons.Default.Person),
                onClick = ::onProfileClicked,
            )

        // Returned as a one-element list so the caller can treat every section alike.
        return Pair(section, listOf(myProfileItem))
    }

    internal fun onProfileClicked() {
        navigateToRoute(ProfileScreenRoute)
    }

    /**
     * Four support rows in fixed order: contact support, community, report issue, translations.
     * Only the community and translations rows carry supporting text, and only the community row
     * uses a drawable resource instead of a vector icon.
     */
    internal fun getCustomerSupportSection(): Pair<StringWrapper, List<ListItemState>> {
        val section =
            StringWrapper.fromResource(R.string.chat)
        val contactSupportItem =
            ListItemState(
                testTag = "contact_support_list_item",
                headlineText =
                    StringWrapper.fromResource(
                        R.string.contact_support,
                    ),
                leadingIcon = IconWrapper.fromVector(Icons.Default.SupportAgent),
                onClick = ::onContactUsClicked,
            )

        val discordCommunityItem =
            ListItemState(
                testTag = "discord_community_list_item",
                headlineText =
                    StringWrapper.fromResource(
                        R.string.discord_community,
                    ),
                supportingText =
                    StringWrapper.fromResource(
                        R.string.discord_community_description,
                    ),
                leadingIcon = IconWrapper.fromResource(R.drawable.discord_purple),
                onClick = ::onDiscordClicked,
            )

        val reportIssueItem =
            ListItemState(
                testTag = "report_issue_list_item",
                headlineText =
                    StringWrapper.fromResource(
                        R.string.report_an_issue,
                    ),
                leadingIcon = IconWrapper.fromVector(Icons.Default.BugReport),
                onClick = ::onReportIssueClicked,
            )

        val fixTranslationsItem =
            ListItemState(
                testTag = "fix_translations_list_item",
                headlineText =
                    StringWrapper.fromResource(
                        R.string.fix_translations_title,
                    ),
                supportingText =
                    StringWrapper.fromResource(
                        R.string.fix_translations_subtitle,
                    ),
                leadingIcon = IconWrapper.fromVector(Icons.Default.Language),
                onClick = ::onFixTranslationsClicked,
            )

        // The list order here is the display order of the rows.
        return Pair(
            section,
            listOf(
                contactSupportItem,
                discordCommunityItem,
                reportIssueItem,
                fixTranslationsItem,
            ),
        )
    }

    /**
     * Captures a Sentry feedback event with the current user's name and email, tags the Intercom
     * session with the returned event id under "sentry_id", then presents Intercom. When no
     * profile is loaded both fields stay null and the feedback is still sent. Only the two
     * Intercom calls sit inside the try; the Sentry capture runs before it.
     */
    internal fun onContactUsClicked() {
        val feedback =
            Feedback("Generated Feedback")
                .apply {
                    // Read once at click time from the user state value, so later profile changes
                    // do not alter this feedback.
                    val profile = profileRepository.user.value
                    name = profile?.full_name
                    contactEmail = profile?.email
                }

        val sentryId = Sentry.captureFeedback(feedback)
        // The id is turned into its string form so the event metadata map holds plain strings.
        val intercomMap = mapOf("sentry_id" to sentryId.toString())

        // If the first Intercom call throws, present() is skipped; the error is logged, reported,
        // and shown to the user as a network error toast.
        try {
            Intercom.client().logEvent("sentry-id", intercomMap)
            Intercom.client().present()
        } catch (e: Exception) {
            SentryLogger.e("Intercom error in onContactUsClicked: ${e.message}")
            SentryCrashReporter.report(e)
            sendNetworkErrorToast()
        }
    }

    /**
     * Opens the community invite as a web page view effect; the URL is constant.
     */
    internal fun onDiscordClicked() {
        sendViewEffect(BaseViewEffect.NavigateToWebPage("https://discord.gg/example-invite"))
    }

    /**
     * Opens the feedback dialog by setting settingDialog; onDialogDismissed resets it to NONE.
     */
    internal fun onReportIssueClicked() {
        updateUiState { it.copy(settingDialog = SettingsDialogState.FEEDBACK) }
    }

    /**
     * Sends the translation project invite URL as a web page view effect.
     */
    internal fun onFixTranslationsClicked() {
        sendViewEffect(BaseViewEffect.NavigateToWebPage("https://crowdin.com/project/example-project/invite?h=INVITE_HASH_PLACEHOLDER"))
    }

    /**
     * Builds the digital payments section from already formatted strings, so no currency work
     * happens here. When isDigitalPaymentsSectionVisible is false, the other five arguments are
     * ignored and a single row with no icon and no click handler is returned. When true, rows come
     * as available, pending, today's earnings, optional dashboard, optional onboarding, then
     * financial details; with both optional flags false the list has four rows, with both true it
     * has six.
     */
    internal fun getDigitalPaymentsSection(
        isDigitalPaymentsSectionVisible: Boolean,
        availableBalance: String,
        pendingBalance: String,
        todaysEarnings: String,
        isStripeDashboardRowVisible: Boolean,
        isStripeOnboardingRowVisible: Boolean,
    ): Pair<StringWrapper, List<ListItemState>> {
        val section = StringWrapper.fromResource(R.string.digital_payments)
        // The section title is the same in both branches; only the row list differs.
        return if (isDigitalPaymentsSectionVisible) {
            val items =
                buildList {
                    // The three balance rows display values only and have no onClick.
                    add(
                        ListItemState(
                            testTag = "available_balance_list_item",
                            headlineText =
                                StringWrapper.fromResource(
                                    R.string.available_balance,
                                ),
                            supportingText = StringWrapper.fromString(availableBalance),
                            leadingIcon = IconWrapper.fromVector(Icons.Default.AccountBalanceWallet),
                        ),
                    )
                    add(
                        ListItemState(
                            testTag = "pending_balance_list_item",
                            headlineText =
                                StringWrapper.fromResource(
                                    R.string.pending_balance,
                                ),
                            supportingText = StringWrapper.fromString(pendingBalance),
                            leadingIcon = IconWrapper.fromVector(Icons.Default.HourglassBottom),
                        ),
                    )
                    add(
                        ListItemState(
                            testTag = "todays_earnings_list_item",
                            headlineText =
                                StringWrapper.fromResource(
                                    R.string.todays_earnings,
                                ),
                            supportingText = StringWrapper.fromString(todaysEarnings),
                            leadingIcon = IconWrapper.fromVector(Icons.Default.AttachMoney),
                        ),
                    )
                    // The dashboard and onboarding rows are independent: both, either or neither
                    // may appear.
                    if (isStripeDashboardRowVisible) {
                        add(
                            ListItemState(
                                testTag = "stripe_dashboard_list_item",
                                headlineText =
                                    StringWrapper.fromResource(
                                        R.string.digital_payment_stripe_dashboard,
                                    ),
                                leadingIcon = IconWrapper.fromVector(Icons.Default.Dashboard),
                                onClick = ::onStripeDashboardClicked,
                            ),
                        )
                    }
                    if (isStripeOnboardingRowVisible) {
                        add(
                            ListItemState(
                                testTag = "stripe_onboarding_list_item",
                                headlineText =
                                    StringWrapper.fromResource(
                                        R.string.complete_stripe_setup,
                                    ),
                                supportingText =
                                    StringWrapper.fromResource(
                                        R.string.complete_stripe_setup_description,
                                    ),
                                leadingIcon = IconWrapper.fromVector(Icons.Default.TaskAlt),
                                onClick = ::onStripeOnboardingClicked,
                            ),
                        )
                    }
                    // Always the last row when the section is visible; its handler still checks
                    // that financial info is loaded before navigating.
                    add(
                        ListItemState(
                            testTag = "view_financial_details_list_item",
                            headlineText =
                                StringWrapper.fromResource(
                                    R.string.view_financial_details,
                                ),
                            leadingIcon = IconWrapper.fromVector(Icons.Default.Assessment),
                            onClick = ::onViewFinancialDetailsClicked,
                        ),
                    )
                }
            Pair(section, items)
        } else {
            // Fallback list of one non-clickable message row, with leadingIcon set to null
            // explicitly.
            val items =
                listOf(
                    ListItemState(
                        testTag = "connect_stripe_account_list_item",
                        headlineText =
                            StringWrapper.fromResource(
                                R.string.connect_stripe_account_message,
                            ),
                        leadingIcon = null,
                    ),
                )
            Pair(section, items)
        }
    }

    /**
     * Logs and tracks the tap, then calls the repository's force-refresh method before sending the
     * onboarding effect, so that call is made before any fetch that follows the flow, such as the
     * one onResume starts.
     */
    private fun onStripeOnboardingClicked() {
        SentryLogger.d("Link Stripe button tapped")
        analyticsRepository.track("link_stripe_button_clicked")
        profileRepository.forceRefreshStripeFinancialInfoNextRequest()
        sendViewEffect(BaseViewEffect.ShowStripeOnboardingFlow)
    }

    /**
     * Opens the account's login URL only when the financial info, its account and the login URL
     * are all non-null; otherwise the tap does nothing.
     */
    private fun onStripeDashboardClicked() {
        profileRepository.stripeFinancialInfo.value?.account?.loginUrl?.let { loginUrl ->
            sendViewEffect(BaseViewEffect.NavigateToWebPage(loginUrl))
        }
    }

    private fun onViewFinancialDetailsClicked() {
        // Only navigate if we have financial data to show
        if (profileRepository.stripeFinancialInfo.value != null) {
            navigateToRoute(FinancialDetailsScreenRoute)
        }
    }

    /**
     * Builds seven settings rows in fixed order from the stored preferences and the currency used
     * for new fares. A null preferences value is accepted: each row then shows its fallback,
     * namely the switch off, a surge of 1.0, a zero wait fee, miles, system night mode and no GPS
     * supporting text. Four rows carry a Pro chip (surge, distance unit, night mode, GPS), each
     * created with false as its second argument.
     */
    internal fun getSettingsSection(
        preferences: UserPreferences?,
        currency: Currency,
    ): Pair<StringWrapper, List<ListItemState>> {
        val section =
            StringWrapper.fromResource(R.string.settings)
        // The headline text follows the switch state, and both the switch and a row tap go to
        // onAdjustFareClicked. A row tap passes the negation of the current value, e.g. current
        // false sends true, so tapping the row and flipping the switch have the same effect.
        val adjustFareItem =
            ListItemState(
                testTag = "adjust_minimum_fare_list_item",
                headlineText =
                    StringWrapper.fromResource(
                        if (preferences?.isMinimumFareAlwaysOn == true) {
                            R.string.start_trip_with_minimum_fare_applied
                        } else {
                            R.string.adjust_fare_at_the_end_if_below_minimum
                        },
                    ),
                leadingIcon = IconWrapper.fromVector(Icons.Default.MonetizationOn),
                trailingContent =
                    ListItemTrailingContent.Switch(
                        checked = preferences?.isMinimumFareAlwaysOn ?: false,
                        onCheckedChange = { isChecked -> onAdjustFareClicked(isChecked) },
                    ),
                onClick = { onAdjustFareClicked(!(preferences?.isMinimumFareAlwaysOn ?: false)) },
            )

        // Supporting text is the raw Float string of the global multiplier, so 1.5 shows as "1.5"
        // and a missing value shows "1.0"; no number formatting is applied.
        val surgeMultiplierItem =
            ListItemState(
                testTag = "surge_multiplier_list_item",
                headlineText =
                    StringWrapper.fromResource(
                        R.string.global_surge_multiplier,
                    ),
                supportingText = StringWrapper.fromString((preferences?.surgeGlobalMultiplier ?: 1f).toString()),
                leadingIcon = IconWrapper.fromVector(Icons.Default.Bolt),
                trailingContent = ListItemTrailingContent.Chip.fromResource(R.string.pro, false),
                onClick = ::onSurgeDialogRequested,
            )
        // The stored rate is an Int in minor units and is widened to Long for CurrencyAmount
        // together with the ISO code of the given currency, so the displayed unit always follows
        // the currency parameter. When preferences or the rate is null, an amount of 0 in that
        // currency is formatted instead, so the row never lacks text.
        val waitTimeFeeItem =
            ListItemState(
                testTag = "wait_time_fee_list_item",
                headlineText =
                    StringWrapper.fromResource(
                        R.string.wait_time_fee,
                    ),
                supportingText =
                    StringWrapper.fromString(
                        preferences?.waitTimeRateMinorUnits?.let { CurrencyAmount(it.toLong(), currency.currencyCode).format() }
                            ?: CurrencyAmount(0L, currency.currencyCode).format(),
                    ),
                leadingIcon = IconWrapper.fromVector(Icons.Default.HourglassEmpty),
                onClick = ::onWaitTimeFeeDialogRequested,
            )

        // Shows the currency code itself, for example "EUR", not a display name.
        val currencyItem =
            ListItemState(
                testTag = "currency_selection_list_item",
                headlineText =
                    StringWrapper.fromResource(
                        R.string.default_currency_for_new_fares,
                    ),
                supportingText = StringWrapper.fromString(currency.currencyCode),
                leadingIcon = IconWrapper.fromVector(Icons.Default.CurrencyExchange),
                onClick = ::onCurrencyDialogRequested,
            )

        // Only an explicit true shows kilometers; false and null both show miles.
        val metricSystemItem =
            ListItemState(
                testTag = "metric_system_list_item",
                headlineText =
                    StringWrapper.fromResource(
                        R.string.default_distance_unit_for_new_fares,
                    ),
                supportingText =
                    StringWrapper.fromResource(
                        if (preferences?.isMetricSystem == true) {
                            R.string.kilometers
                        } else {
                            R.string.miles
                        },
                    ),
                leadingIcon = IconWrapper.fromVector(Icons.Default.Straighten),
                trailingContent = ListItemTrailingContent.Chip.fromResource(R.string.pro, false),
                onClick = ::onDistanceUnitClicked,
            )

        // Night mode is three-state: false shows off, true shows on, and null shows system. The
        // icon is two-state: only true gives the dark icon, so null and false both show the light
        // one.
        val darkModeItem =
            ListItemState(
                testTag = "dark_mode_list_item",
                headlineText =
                    StringWrapper.fromResource(
                        R.string.night_mode,
                    ),
                supportingText =
                    StringWrapper.fromResource(
                        when (preferences?.nightMode) {
                            false -> R.string.off
                            true -> R.string.on
                            null -> R.string.system
                        },
                    ),
                leadingIcon =
                    IconWrapper.fromVector(
                        if (preferences?.nightMode == true) Icons.Default.DarkMode else Icons.Default.LightMode,
                    ),
                trailingContent = ListItemTrailingContent.Chip.fromResource(R.string.pro, false),
                onClick = ::onNightModeClicked,
            )

        // When preferences is null the supporting text is null rather than a fallback string;
        // otherwise the threshold is formatted into the meters string resource as its argument.
        val gpsAccuracyItem =
            ListItemState(
                testTag = "gps_accuracy_list_item",
                headlineText =
                    StringWrapper.fromResource(
                        R.string.gps_accuracy_threshold,
                    ),
                supportingText =
                    preferences?.let {
                        StringWrapper.fromResource(
                            R.string.meters,
                            it.gpsAccuracyThreshold.toString(),
                        )
                    },
                leadingIcon = IconWrapper.fromVector(Icons.Default.GpsFixed),
                trailingContent = ListItemTrailingContent.Chip.fromResource(R.string.pro, false),
                onClick = ::onGPSAccuracyDialogRequested,
            )

        return Pair(
            section,
            listOf(
                adjustFareItem,
                surgeMultiplierItem,
                waitTimeFeeItem,
                currencyItem,
                metricSystemItem,
                darkModeItem,
                gpsAccuracyItem,
            ),
        )
    }

    /**
     * The new switch value is applied only inside the executeIfMeterProEnabled block for the
     * minimum-fare placement; setMinimumFareAlwaysOn is a suspend call, so it is launched in
     * viewModelScope from that block.
     */
    private fun onAdjustFareClicked(isChecked: Boolean) {
        executeIfMeterProEnabled(placement = MINIMUM_FARE_ALWAYS_ON_PAYWALL_ID) {
            viewModelScope.launch {
                setMinimumFareAlwaysOn(isChecked)
            }
        }
    }

    /**
     * The currency and wait-time fee dialogs open without the Pro gate, unlike surge, distance
     * unit, night mode and GPS accuracy.
     */
    private fun onCurrencyDialogRequested() {
        updateUiState { it.copy(settingDialog = SettingsDialogState.CURRENCY) }
    }

    /**
     * Sets the surge dialog only through the Pro gate with the surge placement; the three gated
     * dialogs below follow the same pattern with their own placement ids.
     */
    private fun onSurgeDialogRequested() {
        executeIfMeterProEnabled(placement = SURGE_PAYWALL_ID) {
            updateUiState { it.copy(settingDialog = SettingsDialogState.SURGE) }
        }
    }

    private fun onWaitTimeFeeDialogRequested() {
        updateUiState { it.copy(settingDialog = SettingsDialogState.WAIT_TIME_FEE) }
    }

    private fun onDistanceUnitClicked() {
        executeIfMeterProEnabled(placement = DISTANCE_UNIT_PAYWALL_ID) {
            updateUiState { it.copy(settingDialog = SettingsDialogState.DISTANCE_UNIT) }
        }
    }

    private fun onNightModeClicked() {
        executeIfMeterProEnabled(placement = NIGHT_MODE_PAYWALL_ID) {
            updateUiState { it.copy(settingDialog = SettingsDialogState.NIGHT_MODE) }
        }
    }

    private fun onGPSAccuracyDialogRequested() {
        executeIfMeterProEnabled(placement = GPS_ACCURACY_PAYWALL_ID) {
            updateUiState { it.copy(settingDialog = SettingsDialogState.GPS_ACCURACY) }
        }
    }

    /**
     * The manage subscription, Pro features and navigation settings rows are always present;
     * hasProAccess only adds the non-clickable active-subscription row, giving four rows for Pro
     * users and three otherwise. The row titled manage subscription calls onCustomerCenterClicked,
     * and the Pro features row calls onManageSubscriptionClicked.
     */
    internal fun getMeterProSection(hasProAccess: Boolean): Pair<StringWrapper, List<ListItemState>> {
        val section =
            StringWrapper.fromResource(R.string.meter_pro)

        val items =
            buildList {
                // Show subscription active row only for Pro users
                if (hasProAccess) {
                    // Added first so it heads the section for Pro users.
                    add(
                        ListItemState(
                            testTag = "subscription_active_list_item",
                            headlineText = StringWrapper.fromResource(R.string.subscription_active),
                            leadingIcon = IconWrapper.fromVector(Icons.Default.Verified),
                        ),
                    )
                }
                // Show manage subscription row for both Pro and non-Pro users
                add(
                    ListItemState(
                        testTag = "manage_subscription_list_item",
                        headlineText =
                            StringWrapper.fromResource(
                                R.string.manage_subscription,
                            ),
                        leadingIcon = IconWrapper.fromVector(Icons.Default.Star),
                        onClick = ::onCustomerCenterClicked,
                    ),
                )
                add(
                    ListItemState(
                        testTag = "view_pro_features_list_item",
                        headlineText =
                            StringWrapper.fromResource(
                                R.string.view_pro_features,
                            ),
                        leadingIcon = IconWrapper.fromVector(Icons.Default.TaskAlt),
                        onClick = ::onManageSubscriptionClicked,
                    ),
                )
                add(
                    ListItemState(
                        testTag = "navigation_settings_list_item",
                        headlineText = StringWrapper.fromResource(R.string.navigation_settings),
                        leadingIcon = IconWrapper.fromVector(Icons.Default.Tune),
                        onClick = ::onNavigationSettingsClicked,
                    ),
                )
            }

        return Pair(section, items)
    }

    /**
     * Navigates to the subscription route; it is the target of the Pro features row.
     */
    internal fun onManageSubscriptionClicked() {
        navigateToRoute(ManageSubscriptionScreenRoute)
    }

    private fun onCustomerCenterClicked() {
        navigateToRoute(CustomerCenterRoute)
    }

    /**
     * Navigation settings open as a settings dialog, not a route, and have no Pro gate.
     */
    internal fun onNavigationSettingsClicked() {
        updateUiState { it.copy(settingDialog = SettingsDialogState.NAVIGATION_SETTINGS) }
    }

    /**
     * One destructive row whose tap only asks for confirmation; nothing is deleted until
     * deleteAllHistory runs.
     */
    internal fun getActionsSection(): Pair<StringWrapper, List<ListItemState>> {
        val section =
            StringWrapper.fromResource(R.string.actions)
        val deleteRideHistoryItem =
            ListItemState(
                testTag = "delete_ride_history_list_item",
                headlineText =
                    StringWrapper.fromResource(
                        R.string.delete_ride_history,
                    ),
                leadingIcon = IconWrapper.fromVector(Icons.Default.Delete),
                onClick = ::onDeleteRideHistory,
            )

        return Pair(section, listOf(deleteRideHistoryItem))
    }

    /**
     * Tracks the request first, then puts a confirmation dialog in generalAlertDialog whose
     * confirm button runs deleteAllHistory and whose dismiss button and outside dismissal both
     * call dismissGeneralAlertDialog. The event is tracked even if the user then cancels.
     */
    internal fun onDeleteRideHistory() {
        // Track ride history deletion started
        analyticsRepository.track("delete_ride_history")
        // The confirm button is styled destructive, and the dialog reuses the row's title string.
        val confirmationDialog =
            GeneralAlertDialog(
                titleRes = R.string.delete_ride_history,
                messageRes = R.string.delete_ride_history_message,
                isConfirmButtonVisible = true,
                isConfirmButtonDestructive = true,
                onConfirmButtonTapped = ::deleteAllHistory,
                confirmButtonStringRes = R.string.delete,
                isDismissButtonVisible = true,
                onDismissButtonTapped = ::dismissGeneralAlertDialog,
                onDismissRequest = ::dismissGeneralAlertDialog,
                testTag = "settings_delete_ride_history_confirmation_dialog",
            )

        // Replacing generalAlertDialog discards any other general dialog that was showing.
        updateUiState { it.copy(generalAlertDialog = confirmationDialog) }
    }

    /**
     * Deletion runs in two phases. First the open dialog is copied with its spinner on and all
     * buttons disabled, so the user cannot confirm twice or cancel midway; if no dialog is
     * showing, the ?. call leaves generalAlertDialog null. Then DeleteAllHistoryAction runs on the
     * IO dispatcher inside viewModelScope, with ApiService's exception handler installed on the
     * launch.
     */
    internal fun deleteAllHistory() {
        // Track ride history deletion confirmation
        analyticsRepository.track("delete_ride_history_confirm")

        updateUiState {
            // All three flags change in one copy, so no state is emitted with the spinner on while
            // the buttons are still enabled.
            it.copy(generalAlertDialog = it.generalAlertDialog?.copy(isLoadingSpinnerVisible = true, isConfirmButtonEnabled = false, isDismissButtonEnabled = false))
        }

        // The handler sits on the outer launch, so an exception thrown by the action inside
        // withContext reaches it when this coroutine fails.
        viewModelScope.launch(ApiService.coroutineExceptionHandler) {
            withContext(Dispatchers.IO) {
                DeleteAllHistoryAction(this@SettingsViewModel).invoke()
            }
        }
    }

    /**
     * Five about rows in fixed order; the beta and alpha rows open a warning dialog first, and the
     * others act at once.
     */
    internal fun getAboutSection(): Pair<StringWrapper, List<ListItemState>> {
        val section =
            StringWrapper.fromResource(R.string.about)

        val aboutMeterItem =
            ListItemState(
                testTag = "about_meter_list_item",
                headlineText =
                    StringWrapper.fromResource(
                        R.string.about_meter,
                    ),
                leadingIcon = IconWrapper.fromVector(Icons.Default.Info),
                onClick = ::onAboutClicked,
            )

        val joinBetaItem =
            ListItemState(
                testTag = "join_beta_list_item",
                headlineText =
                    StringWrapper.fromResource(
                        R.string.join_beta_program,
                    ),
                leadingIcon = IconWrapper.fromVector(Icons.Default.Star),
                onClick = ::onBetaConfirmationDialogRequested,
            )

        val joinAlphaItem =
            ListItemState(
                testTag = "join_alpha_list_item",
                headlineText =
                    StringWrapper.fromResource(
                        R.string.join_alpha_program,
                    ),
                leadingIcon = IconWrapper.fromVector(Icons.Default.Science),
                onClick = ::onAlphaConfirmationDialogRequested,
            )

        val rateMeterItem =
            ListItemState(
                testTag = "rate_meter_list_item",
                headlineText =
                    StringWrapper.fromResource(
                        R.string.rate_meter,
                    ),
                leadingIcon = IconWrapper.fromVector(Icons.Default.RateReview),
                onClick = ::onRateMeterClicked,
            )

        val privacyPolicyItem =
            ListItemState(
                testTag = "privacy_policy_list_item",
                headlineText =
                    StringWrapper.fromResource(
                        R.string.privacy_policy_and_terms_of_service,
                    ),
                leadingIcon = IconWrapper.fromVector(Icons.Default.Policy),
                onClick = ::onPrivacyPolicyClicked,
            )

        return Pair(section, listOf(aboutMeterItem, joinBetaItem, joinAlphaItem, rateMeterItem, privacyPolicyItem))
    }

    /**
     * Sends a fixed web page view effect.
     */
    internal fun onAboutClicked() {
        sendViewEffect(BaseViewEffect.NavigateToWebPage("http://about.example"))
    }

    /**
     * Shows a warning before leaving for the store listing. Confirm dismisses the dialog first and
     * then sends the web page effect, so the dialog is cleared before the link is opened; cancel
     * and outside dismissal only close it.
     */
    internal fun onBetaConfirmationDialogRequested() {
        val confirmDialog =
            GeneralAlertDialog(
                titleRes = R.string.beta_program_warning,
                messageRes = R.string.beta_program_warning_description,
                isConfirmButtonVisible = true,
                onConfirmButtonTapped = {
                    dismissGeneralAlertDialog()
                    sendViewEffect(BaseViewEffect.NavigateToWebPage("https://play.google.com/store/apps/details?id=com.example.fareapp"))
                },
                confirmButtonStringRes = R.string.continue_to_beta,
                isDismissButtonVisible = true,
                onDismissButtonTapped = ::dismissGeneralAlertDialog,
                dismissButtonStringRes = R.string.cancel,
                onDismissRequest = ::dismissGeneralAlertDialog,
                testTag = "settings_beta_program_warning_dialog",
            )

        updateUiState { it.copy(generalAlertDialog = confirmDialog) }
    }

    /**
     * Same two-step pattern as the beta dialog, with the alpha texts and a different web page as
     * the target.
     */
    internal fun onAlphaConfirmationDialogRequested() {
        val confirmDialog =
            GeneralAlertDialog(
                titleRes = R.string.alpha_program_warning,
                messageRes = R.string.alpha_program_warning_description,
                isConfirmButtonVisible = true,
                onConfirmButtonTapped = {
                    dismissGeneralAlertDialog()
                    sendViewEffect(BaseViewEffect.NavigateToWebPage("https://groups.google.com/a/about.example/g/alpha-testers"))
                },
                confirmButtonStringRes = R.string.continue_to_alpha,
                isDismissButtonVisible = true,
                onDismissButtonTapped = ::dismissGeneralAlertDialog,
                dismissButtonStringRes = R.string.cancel,
                onDismissRequest = ::dismissGeneralAlertDialog,
                testTag = "settings_alpha_program_warning_dialog",
            )

        updateUiState { it.copy(generalAlertDialog = confirmDialog) }
    }

    /**
     * Opens the same store listing the beta dialog leads to, without any warning.
     */
    internal fun onRateMeterClicked() {
        sendViewEffect(BaseViewEffect.NavigateToWebPage("https://play.google.com/store/apps/details?id=com.example.fareapp"))
    }

    /**
     * Sends the privacy policy web page view effect.
     */
    internal fun onPrivacyPolicyClicked() {
        sendViewEffect(BaseViewEffect.NavigateToWebPage("http://www.about.example/privacy"))
    }

    /**
     * Ten developer rows in fixed order; unlike getSettingsSection, preferences must be non-null
     * here. Each toggle row shows the stored override when one is set and the natural value
     * otherwise, and switches to the overridden title only when an override exists and differs
     * from the natural value. Example: override true with hasProAccess true shows the plain title
     * with the switch on; override true with hasProAccess false shows the overridden title with
     * the switch on.
     */
    internal fun getDeveloperOptionsSection(
        preferences: UserPreferences,
        hasProAccess: Boolean,
        isFleetNaturallyEnabled: Boolean,
    ): Pair<StringWrapper, List<ListItemState>> {
        val section = StringWrapper.fromResource(R.string.developer_options)
        // A null selected environment is shown as the literal "PRODUCTION"; a set one shows its
        // enum name.
        val environmentPickerItem =
            ListItemState(
                testTag = "environment_picker_list_item",
                headlineText = StringWrapper.fromResource(R.string.environment),
                supportingText = StringWrapper.fromString(preferences.selectedEnvironment?.name ?: "PRODUCTION"),
                leadingIcon = IconWrapper.fromVector(Icons.Default.Tune),
                onClick = ::onEnvironmentDialogRequested,
            )
        // Opens the component library route directly.
        val componentLibraryItem =
            ListItemState(
                testTag = "component_library_list_item",
                headlineText = StringWrapper.fromResource(R.string.component_library),
                leadingIcon = IconWrapper.fromVector(Icons.Default.Dashboard),
                onClick = ::onComponentLibraryClicked,
            )
        val remoteConfigOverrideItem =
            ListItemState(
                testTag = "remote_config_override_list_item",
                headlineText = StringWrapper.fromResource(R.string.remote_config_override),
                leadingIcon = IconWrapper.fromVector(Icons.Default.Science),
                onClick = ::onRemoteConfigOverrideTapped,
            )
        // The row calls onTestPaywallRequested, which registers the placement without any Pro
        // check.
        val testPaywallItem =
            ListItemState(
                testTag = "open_test_paywall_list_item",
                headlineText = StringWrapper.fromResource(R.string.open_test_paywall),
                supportingText = StringWrapper.fromResource(R.string.open_test_paywall_description),
                leadingIcon = IconWrapper.fromVector(Icons.Default.Payment),
                onClick = ::onTestPaywallRequested,
            )
        // Both the switch callback and the row tap call onMeterProToggled; the checked value the
        // switch passes is ignored, because the handler computes the new value itself.
        val meterProToggleItem =
            ListItemState(
                testTag = "meter_pro_toggle_list_item",
                headlineText =
                    StringWrapper.fromResource(
                        if (preferences.meterProOverride != null && preferences.meterProOverride != hasProAccess) {
                            R.string.meter_pro_overridden
                        } else {
                            R.string.meter_pro
                        },
                    ),
                leadingIcon = IconWrapper.fromVector(Icons.Default.Star),
                trailingContent =
                    ListItemTrailingContent.Switch(
                        checked = preferences.meterProOverride ?: hasProAccess,
                        onCheckedChange = { onMeterProToggled() },
                    ),
                onClick = ::onMeterProToggled,
            )
        // Fleet counterpart of the Pro toggle; the natural value here comes from the caller, while
        // onMeterFleetToggled derives its own from fleetRepository.
        val meterFleetToggleItem =
            ListItemState(
                testTag = "meter_fleet_toggle_list_item",
                headlineText =
                    StringWrapper.fromResource(
                        if (preferences.meterFleetOverride != null && preferences.meterFleetOverride != isFleetNaturallyEnabled) {
                            R.string.meter_fleet_overridden
                        } else {
                            R.string.meter_fleet
                        },
                    ),
                leadingIcon = IconWrapper.fromVector(Icons.Default.Person),
                trailingContent =
                    ListItemTrailingContent.Switch(
                        checked = preferences.meterFleetOverride ?: isFleetNaturallyEnabled,
                        onCheckedChange = { onMeterFleetToggled() },
                    ),
                onClick = ::onMeterFleetToggled,
            )
        // Inserts a dispatch for the current user; the values it uses are set in
        // onTriggerIncomingDispatch.
        val triggerIncomingDispatchItem =
            ListItemState(
                testTag = "trigger_incoming_dispatch_list_item",
                headlineText = StringWrapper.fromResource(R.string.trigger_incoming_dispatch),
                supportingText = StringWrapper.fromResource(R.string.trigger_incoming_dispatch_description),
                leadingIcon = IconWrapper.fromVector(Icons.Outlined.Hail),
                onClick = ::onTriggerIncomingDispatch,
            )
        val triggerTestCrashReportItem =
            ListItemState(
                testTag = "trigger_test_crash_report_list_item",
                headlineText = StringWrapper.fromResource(R.string.trigger_test_crash_report),
                supportingText = StringWrapper.fromResource(R.string.trigger_test_crash_report_description),
                leadingIcon = IconWrapper.fromVector(Icons.Default.BugReport),
                onClick = ::onTriggerTestCrashReport,
            )
        // These two rows set flags in developerOptionsRepository; nothing in this class reads them
        // back.
        val showFleetFinancialOnboardingDialogItem =
            ListItemState(
                testTag = "show_fleet_financial_onboarding_dialog_list_item",
                headlineText = StringWrapper.fromResource(R.string.show_fleet_financial_onboarding_dialog),
                supportingText = StringWrapper.fromResource(R.string.show_fleet_financial_onboarding_dialog_description),
                leadingIcon = IconWrapper.fromVector(Icons.Default.AccountBalance),
                onClick = ::onShowFleetFinancialOnboardingDialog,
            )
        val showFleetSubscriptionWarningDialogItem =
            ListItemState(
                testTag = "show_fleet_subscription_warning_dialog_list_item",
                headlineText = StringWrapper.fromResource(R.string.show_fleet_subscription_warning_dialog),
                supportingText = StringWrapper.fromResource(R.string.show_fleet_subscription_warning_dialog_description),
                leadingIcon = IconWrapper.fromVector(Icons.Default.AccountBalance),
                onClick = ::onShowFleetSubscriptionWarningDialog,
            )
        return Pair(
            section,
            listOf(
                environmentPickerItem,
                componentLibraryItem,
                remoteConfigOverrideItem,
                testPaywallItem,
                meterProToggleItem,
                meterFleetToggleItem,
                triggerIncomingDispatchItem,
                triggerTestCrashReportItem,
                showFleetFinancialOnboardingDialogItem,
                showFleetSubscriptionWarningDialogItem,
            ),
        )
    }

    /**
     * The environment dialog opens directly, with no Pro gate.
     */
    internal fun onEnvironmentDialogRequested() {
        updateUiState { it.copy(settingDialog = SettingsDialogState.ENVIRONMENT) }
    }

    internal fun onRemoteConfigOverrideTapped() {
        updateUiState { it.copy(settingDialog = SettingsDialogState.REMOTE_CONFIG_OVERRIDE) }
    }

    /**
     * Registers a "test_paywall" placement with Superwall, with a handler that tracks and logs
     * each of its four callbacks: present, dismiss, error and skip. The catch covers exceptions
     * thrown while building the handler or calling register; errors delivered to the handler go
     * through its onError callback.
     */
    internal fun onTestPaywallRequested() {
        viewModelScope.launch {
            try {
                // Create a PaywallPresentationHandler to track paywall lifecycle
                val handler =
                    PaywallPresentationHandler().apply {
                        // Each callback tracks an analytics event before it logs.
                        onPresent {
                            // Track paywall presented
                            analyticsRepository.track("developer_test_paywall_presented")
                            SentryLogger.d("Superwall test paywall presented: ${it.name}")
                        }
                        onDismiss { paywallInfo, result ->
                            analyticsRepository.track("developer_test_paywall_dismissed")
                            SentryLogger.d("Superwall test paywall dismissed: ${paywallInfo.name}, result: $result")
                        }
                        onError { error ->
                            analyticsRepository.track("developer_test_paywall_error")
                            SentryLogger.e("Superwall test paywall error: ${error.message}")
                        }
                        onSkip { reason ->
                            analyticsRepository.track("developer_test_paywall_skipped")
                            SentryLogger.d("Superwall test paywall skipped: $reason")
                        }
                    }

                Superwall.instance.register(
                    placement = "test_paywall",
                    handler = handler,
                )
                // Logged as soon as register returns without throwing.
                SentryLogger.d("Superwall test paywall triggered")
            } catch (e: Exception) {
                SentryLogger.e("Failed to trigger Superwall test paywall: ${e.message}")
            }
        }
    }

    internal fun onComponentLibraryClicked() {
        navigateToRoute(ComponentLibraryScreenRoute)
    }

    /**
     * Flips the Pro override one step per call, starting from the natural access state. With no
     * override and natural access true, the first call stores false; the next call reads false and
     * stores true, which equals natural access, so the UI shows the plain title while the override
     * stays non-null. This method never sets the override back to null.
     */
    internal fun onMeterProToggled() {
        viewModelScope.launch {
            val hasNaturalAccess = subscriptionRepository.hasProAccess.value
            // first() takes a single snapshot of the preferences flow rather than keeping a
            // collector open.
            val currentPrefs = dataStoreRepository.userPreferencesFlow.first()
            // Null means no override, so the new value is the opposite of natural access;
            // otherwise the stored override is inverted.
            val newOverride =
                if (currentPrefs.meterProOverride == null) {
                    !hasNaturalAccess
                } else {
                    !currentPrefs.meterProOverride
                }
            dataStoreRepository.setMeterProOverride(newOverride)
        }
    }

    /**
     * Same toggle rule for the fleet override, where naturally enabled means fleetRepository.fleet
     * emits a non-null fleet; first() suspends until that flow emits once.
     */
    internal fun onMeterFleetToggled() {
        viewModelScope.launch {
            // Any non-null fleet counts as naturally enabled.
            val isFleetNaturallyEnabled = fleetRepository.fleet.first() != null
            val currentPrefs = dataStoreRepository.userPreferencesFlow.first()
            val newOverride =
                if (currentPrefs.meterFleetOverride == null) {
                    !isFleetNaturallyEnabled
                } else {
                    !currentPrefs.meterFleetOverride
                }
            dataStoreRepository.setMeterFleetOverride(newOverride)
        }
    }

    /**
     * Creates a local test dispatch addressed to the current user and inserts it through
     * dispatchRepository. Without a current user profile id it shows an error dialog and stops
     * before building anything. The dispatch uses fixed coordinates and texts, fresh random UUIDs
     * for its id, place id and dispatcher id so repeated taps do not collide, and expires 30
     * seconds after the tap.
     */
    internal fun onTriggerIncomingDispatch() {
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            // 30000 ms is 30 seconds; a tap at 1,000,000 ms gives an expiration of 1,030,000 ms,
            // matching the 30000 ms time-out threshold set below.
            val thirtySecondsFromNow = now + 30000
            val userPreferences = dataStoreRepository.userPreferencesFlow.first()
            val currentUserProfileId = userPreferences.currentUserProfileId
            // Both buttons of this error dialog clear generalAlertDialog directly instead of going
            // through dismissGeneralAlertDialog.
            if (currentUserProfileId == null) {
                updateUiState {
                    it.copy(
                        generalAlertDialog =
                            GeneralAlertDialog(
                                titleRes = R.string.test_dispatch_error_title,
                                messageRes = R.string.test_dispatch_no_user_message,
                                confirmButtonStringRes = R.string.ok,
                                onConfirmButtonTapped = { updateUiState { it.copy(generalAlertDialog = null) } },
                                onDismissRequest = { updateUiState { it.copy(generalAlertDialog = null) } },
                                isConfirmButtonVisible = true,
                                testTag = "settings_test_dispatch_no_user_error_dialog",
                            ),
                    )
                }
                // Returns from the launch block only, ending this coroutine without touching the
                // repository.
                return@launch
            }

            val location = Location(lat = 37.7749, lon = -122.4194) // San Francisco coordinates

            // place_id gets a new random suffix on each call.
            val dispatchLocation =
                DispatchLocation(
                    address = "123 Main St, San Francisco, CA",
                    place_id = "test_place_id_${UUID.randomUUID()}",
                    name = "Test Pickup Location",
                    dispatch_location = location,
                )

            // The fields describe an unviewed, unaccepted dispatch in DISPATCHING state with no
            // destination; target_user_id is the profile id converted with toString().
            val mockDispatch =
                Dispatch(
                    id = UUID.randomUUID().toString(),
                    dispatch_location = dispatchLocation,
                    dispatch_time_out_threshold_ms = 30000L,
                    dispatcher_user_id = "mock_dispatcher_${UUID.randomUUID()}",
                    expiration_time_stamp_ms = thirtySecondsFromNow,
                    has_target_viewed = false,
                    target_user_id = currentUserProfileId.toString(),
                    target_accepted_dispatch = false,
                    duration = "300s", // 5 minutes
                    dispatch_destination = null,
                    dispatch_status = DispatchStatus.DISPATCHING,
                    notes_for_driver = "This is a test dispatch created from developer options",
                )

            // The insert, toast and tracking are all guarded; an exception from any of them leads
            // to the error dialog instead, and the event is tracked only after the insert and the
            // toast succeed.
            try {
                dispatchRepository.insertItem(mockDispatch)
                // Sent only after insertItem returns.
                sendViewEffect(
                    BaseViewEffect.ShowToast(
                        StringWrapper.fromResource(R.string.test_dispatch_success_message),
                    ),
                )
                analyticsRepository.track("developer_test_dispatch_created")
            } catch (e: Exception) {
                // The message argument is the exception message when it has non-blank text;
                // otherwise a string resource for an unknown error is used, so the list may hold
                // either a String or a StringWrapper.
                updateUiState {
                    it.copy(
                        generalAlertDialog =
                            GeneralAlertDialog(
                                titleRes = R.string.test_dispatch_error_title,
                                messageRes =
                                    R.string.test_dispatch_error_message,
                                messageArgs =
                                    listOf(
                                        e.message.takeIf { error -> !error.isNullOrBlank() }
                                            ?: StringWrapper.fromResource(R.string.unknown_error),
                                    ),
                                confirmButtonStringRes = R.string.ok,
                                onConfirmButtonTapped = { updateUiState { it.copy(generalAlertDialog = null) } },
                                onDismissRequest = { updateUiState { it.copy(generalAlertDialog = null) } },
                                isConfirmButtonVisible = true,
                                testTag = "settings_test_dispatch_error_dialog",
                            ),
                    )
                }
            }
        }
    }

    /**
     * Calls the test report method, then shows a toast and tracks the event; if the call throws, a
     * failure toast with the exception message, or the unknown-error string when that is blank, is
     * shown and nothing is tracked.
     */
    internal fun onTriggerTestCrashReport() {
        try {
            // The fixed message marks reports sent from this screen.
            SentryCrashReporter.triggerTestCrashReportOnly(
                message = "Test crash report from developer settings",
            )
            sendViewEffect(
                BaseViewEffect.ShowToast(
                    StringWrapper.fromResource(R.string.test_crash_report_sent_to_sentry),
                ),
            )
            analyticsRepository.track("developer_test_crash_report_triggered")
        } catch (e: Exception) {
            sendViewEffect(
                BaseViewEffect.ShowToast(
                    StringWrapper.fromResource(
                        R.string.test_crash_report_failed_with_error,
                        e.message.takeIf { error -> !error.isNullOrBlank() } ?: StringWrapper.fromResource(R.string.unknown_error),
                    ),
                ),
            )
        }
    }

    /**
     * Sets a developer override flag to true, confirms with a toast and tracks the event; this
     * class never sets the flag back to false. Exceptions become a failure toast with the same
     * message fallback as the crash report handler.
     */
    internal fun onShowFleetFinancialOnboardingDialog() {
        try {
            // Called directly on the calling thread, unlike the coroutine-based toggles above.
            developerOptionsRepository.setShowFleetFinancialOnboardingDialogOverride(true)
            sendViewEffect(
                BaseViewEffect.ShowToast(
                    StringWrapper.fromResource(R.string.fleet_financial_onboarding_dialog_shown),
                ),
            )
            analyticsRepository.track("developer_fleet_financial_onboarding_dialog_triggered")
        } catch (e: Exception) {
            sendViewEffect(
                BaseViewEffect.ShowToast(
                    StringWrapper.fromResource(
                        R.string.fleet_financial_onboarding_dialog_failed_with_error,
                        e.message.takeIf { error -> !error.isNullOrBlank() } ?: StringWrapper.fromResource(R.string.unknown_error),
                    ),
                ),
            )
        }
    }

    /**
     * Same pattern as the financial onboarding trigger, for the subscription warning flag with its
     * own toast texts and event name.
     */
    internal fun onShowFleetSubscriptionWarningDialog() {
        try {
            developerOptionsRepository.setShowFleetSubscriptionWarningDialogOverride(true)
            sendViewEffect(
                BaseViewEffect.ShowToast(
                    StringWrapper.fromResource(R.string.fleet_subscription_warning_dialog_shown),
                ),
            )
            analyticsRepository.track("developer_fleet_subscription_warning_dialog_triggered")
        } catch (e: Exception) {
            sendViewEffect(
                BaseViewEffect.ShowToast(
                    StringWrapper.fromResource(
                        R.string.fleet_subscription_warning_dialog_failed_with_error,
                        e.message.takeIf { error -> !error.isNullOrBlank() } ?: StringWrapper.fromResource(R.string.unknown_error),
                    ),
                ),
            )
        }
    }

    /**
     * Resets settingDialog to NONE for every settings dialog; generalAlertDialog is left as it is,
     * since it has its own dismissal path.
     */
    fun onDialogDismissed() {
        updateUiState { it.copy(settingDialog = SettingsDialogState.NONE) }
    }
}
