/*
 * Builds the support and settings screen as one lazy list of sticky section headers, each followed
 * by a group of rows. SupportScreen gets a SupportViewModel, collects login, Meter Pro and
 * preference state, and passes values and shared dialog flags down to the row composables. Each
 * row does one of three things when tapped: it navigates with the NavHostController, sets a
 * MutableState flag so a dialog is composed, or calls a view model handler with the current
 * Context. Several rows read DataStoreRepository's userPreferencesFlow directly, and each shows
 * its own initial value until the first emission. View effects from the model are collected once
 * and passed to handleViewEffect.
 */
package midanix.ridemeter.support

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.twotone.MyLocation
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.map
import midanix.ridemeter.ManageSubscriptionScreenRoute
import midanix.ridemeter.NavigationSettingsScreenRoute
import midanix.ridemeter.ProfileScreenRoute
import midanix.ridemeter.R
import midanix.ridemeter.SelectCurrencyFragmentRoute
import midanix.ridemeter.SignInScreenRoute
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.pro.InAppPurchaseUtil
import midanix.ridemeter.models.Environment
import midanix.ridemeter.repository.CurrencyRepository

/**
 * The opt-in is needed because stickyHeader in the list below is an experimental foundation API.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SupportScreen(navHostController: NavHostController) {
    // viewModel returns the instance stored in the current ViewModelStoreOwner, so the factory is
    // only used the first time and recompositions get the same model.
    val model = viewModel<SupportViewModel>(factory = SupportViewModel.Factory())
    // Until the flow first emits, isLoggedIn is false, so the sign-in row shows and the profile
    // row stays hidden.
    val isLoggedIn by model.isLoggedIn.collectAsState(initial = false) // Collecting isLoggedIn flow as state
    // collectAsState is called without an initial value, which only compiles when
    // isMeterProEnabled returns a StateFlow, so the current value is available at once.
    val isMeterProEnabled = InAppPurchaseUtil.instance.isMeterProEnabled.collectAsState().value

    // Surge dialog flag, hoisted here so that SurgeMultiplierButton inside SettingsCard can set it
    // to true and the dialog's onDismiss can set it back to false.
    var showDialog = remember { mutableStateOf(false) }
    var showWaitTimeDialog = remember { mutableStateOf(false) }
    // Starts at 1 and is overwritten once by the LaunchedEffect below when the model returns the
    // stored multiplier.
    val surgeMultiplier = remember { mutableFloatStateOf(1f) }
    val surgeMultiplierText = remember { mutableStateOf(TextFieldValue(surgeMultiplier.toString())) }
    // Shows 0.0 until DataStore emits; the value is passed to WaitTimeFeeButton for formatting.
    val waitTimeFee = DataStoreRepository.instance.userPreferencesFlow.map{it.waitTimeRate}.collectAsState(
        initial = 0.0
    ).value
    // Holds the preference currency string, "USD" until the first emission, and is shown as the
    // supporting text of the currency row.
    val currency = DataStoreRepository.instance.userPreferencesFlow.map{it.currencyKey ?: "USD"}.collectAsState(
        initial = "USD"
    ).value

    val context = LocalContext.current
    // With a Unit key the collector starts once per composition of this screen and is cancelled
    // when the screen leaves composition, so effects are not collected twice after a
    // recomposition.
    LaunchedEffect(Unit) {
        model.viewEffects.collect { viewEffect ->
            SupportEffectCollector(context, navHostController).emit(viewEffect)
        }
    }

    // Runs once; it suspends until the model returns the multiplier, then updates the float and
    // the text state. For example, a returned 1.5 makes floatValue 1.5f and the text "1.5".
    LaunchedEffect(Unit) {
        val initialSurgeMultiplier = model.getInitialSurgeMultiplier()
        surgeMultiplier.floatValue = initialSurgeMultiplier.toFloat()
        surgeMultiplierText.value = TextFieldValue(surgeMultiplier.floatValue.toString())
    }

    // AlertDialog draws in its own window, so composing the dialogs before the list still places
    // them above it.
    if (showDialog.value) {
        SurgeDialog(
            onDismiss = { showDialog.value = false }
        )
    }

    if (showWaitTimeDialog.value) {
        WaitTimeFeeDialog(
            onDismiss = { showWaitTimeDialog.value = false }
        )
    }

    LazyColumn(
        modifier = Modifier
            .statusBarsPadding()
            .padding(horizontal = 16.dp)
            .fillMaxSize()
    ) {
        // Each header stays pinned at the top while its rows scroll, until the next header pushes
        // it away.
        stickyHeader { HeaderTitle(title = stringResource(R.string.account)) }
        item {
            // ProfileCard draws nothing when logged out, so exactly one of the sign-in row and the
            // profile row appears.
            if (!isLoggedIn) {
                SignInCard(navController = navHostController)
            }
            ProfileCard(isLoggedIn = isLoggedIn, navHostController = navHostController)
        }
        stickyHeader { HeaderTitle(title = stringResource(R.string.settings)) }
        item {
        // Receives the hoisted dialog flags so that rows deep in the settings group can open
        // dialogs owned by SupportScreen.
        SettingsCard(
            viewModel = model,
            navHostController = navHostController,
            showDialog = showDialog,
            showWaitTimeDialog = showWaitTimeDialog,
            currentCurrency = currency,
            waitTimeFee = waitTimeFee
        )}
        stickyHeader { HeaderTitle(title = stringResource(R.string.meter_pro)) }
        item { MeterProCard(showMeterProCard = isMeterProEnabled, navHostController = navHostController) }
        stickyHeader {
            HeaderTitle(stringResource(R.string.actions))
        }
        item {
            ActionsCard(
                viewModel = model,
            )
        }
        stickyHeader {
            HeaderTitle(stringResource(R.string.chat))
        }
        item {
            ChatCard(
                viewModel = model,
            )
        }
        stickyHeader {
            HeaderTitle(stringResource(R.string.about))
        }
        item {
            AboutCard(
                viewModel = model,
            )
        }
    }
}


/**
 * Single tappable row that opens the sign-in destination.
 */
@Composable
fun SignInCard(
    navController: NavController,
) {

    ListItem(
        headlineContent = { Text(text = stringResource(R.string.sign_in_or_register)) },
        leadingContent = {
            Icon(
                Icons.Default.AccountCircle,
                null,
                tint = MaterialTheme.colorScheme.onSurface
            )
        },
        modifier = Modifier.clickable {
            // A plain navigate leaves this screen on the back stack, so pressing back after
            // sign-in returns here.
            navController.navigate(SignInScreenRoute(shouldNavigateBackAfterSignIn = true))
        }
    )
}

@Composable
fun ProfileCard(
    isLoggedIn: Boolean,
    navHostController: NavHostController
) {
    // Renders nothing when the user is logged out.
    if (isLoggedIn) {
        ListItem(
            headlineContent = {
                Text(
                    text = stringResource(R.string.edit_profile_headline)
                )
            },
            leadingContent = {
                Icon(
                    Icons.Default.Person,
                    null,
                    tint = MaterialTheme.colorScheme.onSurface
                )
            },
            modifier = Modifier.clickable { navHostController.navigate(ProfileScreenRoute) }
        )
    }
}

@Composable
fun SurgeMultiplierButton(
    showDialog: MutableState<Boolean>,
) {
    // Reads the multiplier straight from preferences rather than from SupportScreen's local surge
    // state, and shows 1 until the flow emits.
    val surgeMultiplier = DataStoreRepository.instance.userPreferencesFlow.map{it.surgeGlobalMultiplier}.collectAsState(initial = 1).value
    ListItem(
        headlineContent = { Text(stringResource(R.string.surge_multiplier)) },
        modifier = Modifier.clickable { showDialog.value = true },
        supportingContent = { Text(surgeMultiplier.toString()) },
        leadingContent = {
            Icon(
                Icons.Default.Edit,
                null,
                tint = MaterialTheme.colorScheme.onSurface
            )
        }
    )
}

@Composable
fun WaitTimeFeeButton(
    showDialog: MutableState<Boolean>,
    waitTimeFee: Double
) {

    // The currency here comes from CurrencyRepository, not from the preference string that
    // SupportScreen passes to the currency row.
    val currency by CurrencyRepository.getInstance().currency.collectAsState()
    val currencyCode = currency.currencyCode
    // remember has no key, so the formatter keeps the currency code from this row's first
    // composition even if the currency changes later.
    val numberFormat = remember {
        android.icu.text.NumberFormat.getCurrencyInstance().apply {
            setCurrency(android.icu.util.Currency.getInstance(currencyCode))
            // Caps decimals at the currency's default. For USD that default is 2, so a fee of 2.5
            // formats with two decimals, while a currency whose default is 0 shows no decimals.
            maximumFractionDigits = android.icu.util.Currency.getInstance(currencyCode).defaultFractionDigits
        }
    }
    // Formatting runs on every recomposition, so a new waitTimeFee shows at once.
    val waitTimeFeeString = numberFormat.format(waitTimeFee)

    ListItem(
        headlineContent = { Text("Wait Time Fee") },
        modifier = Modifier.clickable { showDialog.value = true },
        supportingContent = { Text(waitTimeFeeString) },
        leadingContent = {
            Icon(
                Icons.Default.Edit,
                null,
                tint = MaterialTheme.colorScheme.onSurface
            )
        }
    )
}

@Composable
fun SelectCurrencyButton(
    navHostController: NavHostController,
    currentCurrency: String
) {
    ListItem(
        headlineContent = { Text(text = stringResource(R.string.currency)) },
        modifier = Modifier.clickable { navHostController.navigate(SelectCurrencyFragmentRoute) },
        supportingContent = { Text(currentCurrency) },
        leadingContent = {
            Icon(
                Icons.Default.AttachMoney,
                null,
                tint = MaterialTheme.colorScheme.onSurface
            )
        })
}


/**
 * Dialog that lists the three AppCompat night modes as tappable rows, in the order system, off,
 * on.
 */
@Composable
fun NightModeDialog(onDismiss: () -> Unit, onModeSelected: (Int) -> Unit = {}) { // Provide a default value
    val options = listOf(
        AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
        AppCompatDelegate.MODE_NIGHT_NO,
        AppCompatDelegate.MODE_NIGHT_YES,
    )

    // List items take the dialog's background color
    val listItemColors = ListItemDefaults.colors(
        containerColor = AlertDialogDefaults.containerColor
    )

    // The confirm slot is empty because a choice is made by tapping a row, which also closes the
    // dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        title = { Text(text = stringResource(R.string.dark_mode)) },
        text = {
            Column {
                options.forEach { option ->
                    ListItem(
                        headlineContent = {
                            Text(
                                text = when(option) {
                                    // The else branch below cannot be reached from the options
                                    // list; it only keeps the when exhaustive over Int.
                                    AppCompatDelegate.MODE_NIGHT_NO -> stringResource(R.string.off)
                                    AppCompatDelegate.MODE_NIGHT_YES -> stringResource(R.string.on)
                                    AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM -> stringResource(R.string.system)
                                    else -> stringResource(R.string.system)
                                }
                            )
                        },
                        modifier = Modifier.clickable { // Use clickable to make it tappable
                            // The selection is reported before onDismiss, so the callback has the
                            // new mode before the dialog is removed.
                            onModeSelected(option)
                            onDismiss()
                        },
                        colors = listItemColors
                    )
                }
            }
        }
    )
}

/**
 * Dark mode row; it shows the mode passed in by the caller and opens NightModeDialog when the view
 * model reports that the dialog is showing.
 */
@Composable
fun DarkModeToggle(
    nightMode: Int,
    viewModel: SupportViewModel
) {
    // The leading icon follows the theme that is currently in effect, not the stored nightMode
    // value.
    val isDarkTheme = isSystemInDarkTheme()

    // The dialog's visibility lives in the view model; this composable only reports taps,
    // selections and dismissals to it.
    if (viewModel.isShowingNightModeDialog) {
        NightModeDialog(
            onDismiss = { viewModel.dismissNightModeDialog() },
            onModeSelected = { viewModel.onNightModeSelected(it) } // Pass the callback
        )
    }

    ListItem(
        headlineContent = { Text(text = stringResource(R.string.dark_mode)) },
        modifier = Modifier.clickable { viewModel.onNightModeClicked() },
        supportingContent = {
            Text(
                text = when(nightMode) {
                    // getDefaultNightMode returns MODE_NIGHT_UNSPECIFIED when no mode was ever
                    // set, which falls through to the else branch and shows the "system" label.
                    AppCompatDelegate.MODE_NIGHT_NO -> stringResource(R.string.off)
                    AppCompatDelegate.MODE_NIGHT_YES -> stringResource(R.string.on)
                    AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM -> stringResource(R.string.system)
                    else -> stringResource(R.string.system)
                }
            ) },
        leadingContent = {
            if (isDarkTheme) {
                Icon(
                    Icons.Default.DarkMode,
                    null,
                    tint = MaterialTheme.colorScheme.onSurface
                )
            } else {
                Icon(
                    Icons.Default.LightMode,
                    null,
                    tint = MaterialTheme.colorScheme.onSurface
                )
            }
        },
        trailingContent = {
            Icon(
                Icons.Default.ChevronRight,
                null,
                tint = MaterialTheme.colorScheme.onSurface
            )
        }
    )
}

/**
 * Toggle row for the developerOption preference. The row's own click does nothing, so only the
 * switch changes the value.
 */
@Composable
fun DeveloperOptionsCard() {
    val coroutineScope = rememberCoroutineScope()
    val developerOption by DataStoreRepository.instance.userPreferencesFlow.map{it.selectedEnvironment == Environment.LOCALHOST}.collectAsState(initial = false)

    ListItem(
        headlineContent = { Text(text = "Developer Options") },
        modifier = Modifier.clickable { },
        leadingContent = {
            Icon(
                Icons.Default.Build,
                null,
                tint = MaterialTheme.colorScheme.onSurface
            )
        },
        trailingContent = {
            Switch(
                checked = developerOption,
                onCheckedChange = { enabled ->
                    coroutineScope.launch {
                        // The write runs in a coroutine tied to this composition, and the switch
                        // shows the new value only after userPreferencesFlow emits it.
                        setLocalHost(enabled)
                    }
                }
            )
        }
    )
}

/**
 * GPS accuracy row with its own local dialog flag, plus an upgrade path through the view model.
 */
@Composable
fun GPSAccuracyRow(
    viewModel: SupportViewModel
) {
    val showDialog = remember { mutableStateOf(false) }
    // Collects the whole preferences object with a null initial value, so the threshold text is
    // omitted until the first emission.
    val userPreferences by DataStoreRepository.instance.userPreferencesFlow.collectAsState(initial = null)
    val gpsAccuracyThreshold = userPreferences?.gpsAccuracyThreshold

    // The dialog state is local to this row, so it resets if the row leaves composition, for
    // example when the remote flag turns off.
    if (showDialog.value) {
        SetGPSAccuracyDialog(
            onDismiss = { showDialog.value = false },
            onShowMeterProUpgrade = { viewModel.onShowMeterProUpgrade() }
        )
    }

    ListItem(
        headlineContent = { Text(text = stringResource(R.string.gps_accuracy_headline)) },
        modifier = Modifier.clickable { showDialog.value = true },
        supportingContent = { gpsAccuracyThreshold?.let { Text(text = stringResource(R.string.meters, it)) } },
        leadingContent = { Icon(Icons.TwoTone.MyLocation, null, tint = MaterialTheme.colorScheme.onSurface) },
        trailingContent = {
            Icon(
                Icons.Default.Diamond,
                null,
                tint = Color(0xFFEE9F00)
            )
        },
    )
}

/**
 * Lays out the settings rows in a fixed order; the GPS row appears last and only when a remote
 * flag allows it.
 */
@Composable
fun SettingsCard(
    viewModel: SupportViewModel,
    navHostController: NavHostController,
    showDialog: MutableState<Boolean>,
    showWaitTimeDialog: MutableState<Boolean>,
    currentCurrency: String,
    waitTimeFee: Double

) {
    // Read on each composition and not observed as state, so a mode change shows only after
    // SettingsCard recomposes for another reason.
    val nightMode = AppCompatDelegate.getDefaultNightMode()

    AdjustMinimumFareToggle(viewModel)
    SelectCurrencyButton(navHostController, currentCurrency)
    SurgeMultiplierButton(showDialog)
    WaitTimeFeeButton(showWaitTimeDialog, waitTimeFee)
    DarkModeToggle(nightMode, viewModel)

    // getBoolean reads the already activated Remote Config values without fetching, and returns
    // false when the key has no value.
    if (FirebaseRemoteConfig.getInstance().getBoolean("gps_accuracy_enabled")) {
        GPSAccuracyRow(viewModel)
    }
}

/**
 * The subscription row and the navigation settings row always show; the "active" row shows only
 * when Meter Pro is enabled.
 */
@Composable
fun MeterProCard(
    showMeterProCard: Boolean,
    navHostController: NavHostController,
) {
    Column {
        ListItem(
            headlineContent = { Text(text = stringResource(R.string.meter_pro_headline)) },
            modifier = Modifier.clickable {
                navHostController.navigate(ManageSubscriptionScreenRoute)
            },
            leadingContent = {
                Icon(
                    Icons.Default.Diamond,
                    null,
                    tint = MaterialTheme.colorScheme.onSurface
                )
            },
        )
        if (showMeterProCard) {
                ListItem(
                    headlineContent = { Text(text = stringResource(R.string.meter_pro_active)) },
                    modifier = Modifier.clickable { },
                    leadingContent = {
                        Icon(
                            Icons.Default.CheckCircle,
                            null,
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    },
                )
        }
        // Navigation settings sits inside the Meter Pro group, not under Settings.
        NavigationSettingsButton(navHostController = navHostController)
    }
}

@Composable
fun NavigationSettingsButton(
    navHostController: NavHostController
) {
    ListItem(
        headlineContent = { Text(stringResource(R.string.navigation_settings_headline)) },
        modifier = Modifier.clickable{
            navHostController.navigate(NavigationSettingsScreenRoute)
        },
        leadingContent = {
            Icon(
                Icons.Default.Place,
                null,
                tint = MaterialTheme.colorScheme.onSurface
            )
        },
    )
}

/**
 * Tapping the row calls the view model's delete handler directly; this composable shows no
 * confirmation first.
 */
@Composable
fun ActionsCard(
    viewModel: SupportViewModel
) {
    val context = LocalContext.current
    ListItem(
        headlineContent = { Text(text = stringResource(R.string.delete_ride_history_headline)) },
        modifier = Modifier.clickable { viewModel.onDeleteRideHistory(context) },
        leadingContent = {
            Icon(
                Icons.Default.Delete,
                null,
                tint = MaterialTheme.colorScheme.onSurface
            )
        },
    )
}
@Composable
fun ChatCard(
    viewModel: SupportViewModel
) {
    val context = LocalContext.current
    Column {
        // The Discord icon is loaded from a vector drawable resource rather than the Material icon
        // set.
        val discordPurple = ImageVector.vectorResource(R.drawable.discord_purple)
        // Passes the current Context so the view model can start the email action.
        ListItem(
            headlineContent = { Text(text = stringResource(R.string.email_us)) },
            modifier = Modifier.clickable { viewModel.onEmailUsClicked(context) },
            leadingContent = { Icon(Icons.Filled.Email, null, tint = MaterialTheme.colorScheme.onSurface) },
            trailingContent = {
                Icon(
                    Icons.Default.ChevronRight,
                    null,
                    tint = MaterialTheme.colorScheme.onSurface
                )
            }
        )
        ListItem(
            headlineContent = { Text(text = stringResource(R.string.discord)) },
            modifier = Modifier.clickable { viewModel.onDiscordClicked(context) },
            supportingContent = { Text(text = stringResource(R.string.discord_subtitle)) },
            leadingContent = { Icon(
                discordPurple,
                null,
                tint = MaterialTheme.colorScheme.onSurface
            ) }
        )
    }
}

/**
 * Three rows, each forwarding a tap and the current Context to its own view model handler.
 */
@Composable
fun AboutCard(
    viewModel: SupportViewModel
) {
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ListItem(
            headlineContent = { Text(text = stringResource(R.string.about_headline)) },
            modifier = Modifier.clickable { viewModel.onAboutClicked(context) },
            leadingContent = { Icon(Icons.Default.Info, null, tint = MaterialTheme.colorScheme.onSurface) }
        )
        ListItem(
            headlineContent = { Text(text = stringResource(R.string.rate_meter)) },
            modifier = Modifier.clickable { viewModel.onRateMeterClicked(context) },
            leadingContent = { Icon(Icons.Default.Star, null, tint = MaterialTheme.colorScheme.onSurface) }
        )
        ListItem(
            headlineContent = { Text(text = stringResource(R.string.privacy_policy)) },
            modifier = Modifier.clickable { viewModel.onPrivacyPolicyClicked(context) },
            leadingContent = { Icon(Icons.Default.Lock, null, tint = MaterialTheme.colorScheme.onSurface) }
        )
    }
}

/**
 * Row that toggles the adjustMinimumFare preference. The headline text describes whichever
 * behavior is currently selected.
 */
@Composable
fun AdjustMinimumFareToggle(
    viewModel: SupportViewModel
) {
    // Shows false until DataStore emits, so the "adjust at the end" wording appears first.
    val minimumFareAdjustedChecked by DataStoreRepository.instance.userPreferencesFlow.map { it.isMinimumFareAlwaysOn }.collectAsState(initial = false)
    val context = LocalContext.current

    // The switch is passed a null onCheckedChange, so it only displays the state; a tap on the row
    // sends the negated value to the view model. For example, when the value is false, a tap sends
    // true.
    ListItem(
        headlineContent = {
            if (minimumFareAdjustedChecked) {
                Text(stringResource(R.string.start_trip_with_minimum_fare_applied))
            } else {
                Text(text = stringResource(R.string.adjust_fare_at_the_end_if_below_minimum))
            }
        },
        modifier = Modifier.clickable { viewModel.onAdjustFareClicked(context, !minimumFareAdjustedChecked) },
        leadingContent = { Icon(Icons.Default.Check, null, tint = MaterialTheme.colorScheme.onSurface) },
        trailingContent = { Switch(minimumFareAdjustedChecked, null) }
    )
}

/**
 * Pinned section title; the opaque background keeps rows scrolling beneath it from showing through.
 */
@Composable
private fun HeaderTitle(title: String) {
    Text(
        text = title,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(vertical = 16.dp),
    )
}

/**
 * The support list in sections, for SupportScreenLazyListLambda: the account item, the settings,
 * Meter Pro, the developer options when [showDeveloperOptions], actions, chat and about.
 */
@OptIn(ExperimentalFoundationApi::class)
fun supportScreenContent(
    navHostController: NavHostController,
    isLoggedIn: State<Boolean>,
    model: SupportViewModel,
    showDialog: MutableState<Boolean>,
    showWaitTimeFeeDialog: MutableState<Boolean>,
    currentCurrency: String?,
    waitTimeRate: Double,
    showDeveloperOptions: Boolean,
    scope: LazyListScope
) = with(scope) {
    stickyHeader { HeaderTitle(title = stringResource(R.string.account)) }
    item { SupportScreenAccountItem(navHostController, isLoggedIn) }
    stickyHeader { HeaderTitle(title = stringResource(R.string.settings)) }
    item { SupportSettingsItem(model, navHostController, showDialog, showWaitTimeFeeDialog, currentCurrency, waitTimeRate) }
    stickyHeader { HeaderTitle(title = stringResource(R.string.meter_pro)) }
    item { MeterProCardItem(InAppPurchaseUtil.instance.isMeterProEnabled.collectAsState().value, navHostController)(this) }
    if (showDeveloperOptions) {
        stickyHeader { HeaderTitle(title = stringResource(R.string.developer_options)) }
        item { DeveloperOptionsCard() }
    }
    stickyHeader { HeaderTitle(stringResource(R.string.actions)) }
    item { ActionsCardItem(model)(this) }
    stickyHeader { HeaderTitle(stringResource(R.string.chat)) }
    item { ChatCardItem(model)(this) }
    stickyHeader { HeaderTitle(stringResource(R.string.about)) }
    item { AboutCardItem(model)(this) }
}
