/*
 * Builds the settings screen in Compose. SettingsScreen obtains a SettingsViewModel through a
 * factory wired with the repositories' shared instances. It then passes that view model to
 * BaseView, whose content lambda receives the current SettingsUiState and renders
 * SettingsScreenContent. The content calls onResume on every lifecycle resume and shows at most
 * one dialog, chosen by state.settingDialog. It draws each non-null section as a header plus rows
 * in a vertically scrolling column. Every dialog's dismiss callback goes back to
 * onDialogDismissed, so the view model alone decides which dialog is open.
 */
package midanix.ridemeter.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.repository.CurrencyRepository
import midanix.ridemeter.repository.FleetRepository
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.screens.base.BaseView
import midanix.ridemeter.screens.base.uistate.resolve
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemFromState
import midanix.ridemeter.screens.remoteconfigoverridedialog.RemoteConfigOverrideDialog
import midanix.ridemeter.screens.settings.dialogs.CurrencySelectionDialog
import midanix.ridemeter.screens.settings.dialogs.CustomFeedbackDialog
import midanix.ridemeter.screens.settings.dialogs.DistanceUnitDialog
import midanix.ridemeter.screens.settings.dialogs.EnvironmentPickerDialog
import midanix.ridemeter.screens.settings.dialogs.NavigationSettingsDialog
import midanix.ridemeter.screens.settings.dialogs.NightModeDialog
import midanix.ridemeter.screens.settings.dialogs.SetGPSAccuracyDialog
import midanix.ridemeter.screens.settings.dialogs.SurgeDialog
import midanix.ridemeter.screens.settings.dialogs.WaitTimeFeeDialog
import midanix.ridemeter.sql.SqliteUtils

@Composable
fun SettingsScreen(navHostController: NavHostController) {
    // The factory is used only when no SettingsViewModel exists yet for the current
    // ViewModelStoreOwner. Later recompositions get the same instance back, even though the
    // getInstance calls and the factory object run again each time.
    val viewModel: SettingsViewModel = viewModel(
        factory =
            SettingsViewModel.Factory(
                profileRepository = ProfileRepository.getInstance(),
                currencyRepository = CurrencyRepository.getInstance(),
                subscriptionRepository = SubscriptionRepository.getInstance(),
                apiService = ApiService.getInstance(),
                sqliteUtils = SqliteUtils.getInstance(),
                fleetRepository = FleetRepository.getInstance(),
            ),
    )
    // The trailing lambda is where the state comes from: BaseView calls it with a SettingsUiState,
    // and this screen renders nothing outside it.
    BaseView(
        testTag = "settings_screen",
        modifier = Modifier,
        viewModel = viewModel,
        navController = navHostController,
        usesStripeOnboarding = true,
    ) { state ->
        SettingsScreenContent(state = state, viewModel = viewModel, navHostController = navHostController)
    }
}

@Composable
private fun SettingsScreenContent(
    state: SettingsUiState,
    viewModel: SettingsViewModel,
    navHostController: NavHostController,
) {
    // The session is read directly during composition, and only its user's email is used below, to
    // gate the developer options section.
    val supabaseRepository = SupabaseRealtimeRepository.getInstance()
    val session = supabaseRepository.userSession
    val userEmail = session?.user?.email
    val isInternalUser = userEmail?.endsWith("@internal.example") == true

    // Notify the view model whenever the screen resumes
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keying the effect on the lifecycle means a new lifecycle owner tears down the old observer
    // and registers a fresh one.
    DisposableEffect(lifecycle) {
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    // Only ON_RESUME is forwarded; other lifecycle events are ignored.
                    viewModel.onResume()
                }
            }
        // A lifecycle registry replays events up to its current state for a new observer. So if
        // the screen is already resumed when first composed, onResume fires right away as well as
        // on later resumes.
        lifecycle.addObserver(observer)
        onDispose {
            // Removing the observer on dispose stops the lifecycle from holding the view model
            // through this lambda after the screen leaves composition.
            lifecycle.removeObserver(observer)
        }
    }

    // Show dialogs based on state
    when (state.settingDialog) {
        // All ten dialog branches use the same dismiss path, so closing any dialog goes through
        // onDialogDismissed, which is expected to reset settingDialog. NONE draws nothing.
        SettingsDialogState.ENVIRONMENT -> {
            EnvironmentPickerDialog(onDismiss = { viewModel.onDialogDismissed() })
        }
        SettingsDialogState.SURGE -> {
            SurgeDialog(onDismiss = { viewModel.onDialogDismissed() })
        }
        SettingsDialogState.WAIT_TIME_FEE -> {
            WaitTimeFeeDialog(onDismiss = { viewModel.onDialogDismissed() })
        }
        SettingsDialogState.NIGHT_MODE -> {
            NightModeDialog(onDismiss = { viewModel.onDialogDismissed() })
        }
        SettingsDialogState.DISTANCE_UNIT -> {
            DistanceUnitDialog(onDismiss = { viewModel.onDialogDismissed() })
        }
        SettingsDialogState.GPS_ACCURACY -> {
            // The route chosen inside the GPS dialog goes straight to the nav controller. This
            // code does not dismiss the dialog on navigation.
            SetGPSAccuracyDialog(onDismissRequest = { viewModel.onDialogDismissed() }, onNavigateToRoute = { navHostController.navigate(it) })
        }
        SettingsDialogState.CURRENCY -> {
            CurrencySelectionDialog(onDismiss = { viewModel.onDialogDismissed() })
        }
        SettingsDialogState.FEEDBACK -> {
            CustomFeedbackDialog(onDismiss = { viewModel.onDialogDismissed() })
        }
        SettingsDialogState.NAVIGATION_SETTINGS -> {
            NavigationSettingsDialog(onDismiss = { viewModel.onDialogDismissed() })
        }
        SettingsDialogState.REMOTE_CONFIG_OVERRIDE -> {
            RemoteConfigOverrideDialog(onDismiss = { viewModel.onDialogDismissed() })
        }
        SettingsDialogState.NONE -> {
            // No dialog to show
        }
    }

    // Horizontal padding is applied before fillMaxSize, so rows sit 16dp in from both edges. The
    // scroll state is remembered across recompositions.
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        modifier =
            Modifier
                .padding(horizontal = 16.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
    ) {
        // Each section value is destructured into a header and its row states. A null section
        // skips both, but the spacer after it is still emitted.
        state.profileSection?.let { (header, items) ->
            Text(
                text = header.resolve(),
                style = MaterialTheme.typography.headlineSmall,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(color = MaterialTheme.colorScheme.surface)
                        .padding(vertical = 8.dp),
            )
            // Rows are drawn in list order. An empty list leaves the header with nothing under it.
            items.forEach { rowState ->
                ListItemFromState(rowState)
            }
        }

        // This spacer is unconditional, so if profileSection is null the column still starts with
        // 24dp of space. Two null sections in a row leave 48dp.
        Spacer(modifier = Modifier.height(24.dp))

        state.customerSupportSection?.let { (header, items) ->
            Text(
                text = header.resolve(),
                style = MaterialTheme.typography.headlineSmall,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(color = MaterialTheme.colorScheme.surface)
                        .padding(vertical = 8.dp),
            )
            items.forEach { rowState ->
                ListItemFromState(rowState)
            }
        }

        Spacer(modifier = Modifier.height(24.dp))

        state.digitalPaymentsSection?.let { (header, items) ->
            Text(
                text = header.resolve(),
                style = MaterialTheme.typography.headlineSmall,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(color = MaterialTheme.colorScheme.surface)
                        .padding(vertical = 8.dp),
            )
            items.forEach { rowState ->
                ListItemFromState(rowState)
            }
        }

        Spacer(modifier = Modifier.height(24.dp))

        state.settingsSection?.let { (header, items) ->
            Text(
                text = header.resolve(),
                style = MaterialTheme.typography.headlineSmall,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(color = MaterialTheme.colorScheme.surface)
                        .padding(vertical = 8.dp),
            )
            items.forEach { rowState ->
                ListItemFromState(rowState)
            }
        }

        Spacer(modifier = Modifier.height(24.dp))

        // No spacer follows this section. The actions section adds its own gap only when it is
        // present, so a null actions section leaves no extra space here.
        state.meterProSection?.let { (header, items) ->
            Text(
                text = header.resolve(),
                style = MaterialTheme.typography.headlineSmall,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(color = MaterialTheme.colorScheme.surface)
                        .padding(vertical = 8.dp),
            )
            items.forEach { rowState ->
                ListItemFromState(rowState)
            }
        }

        // The spacer sits inside the let, so the gap appears only when actionsSection is non-null.
        state.actionsSection?.let { (header, items) ->
            Spacer(modifier = Modifier.height(24.dp))
            Text(
                text = header.resolve(),
                style = MaterialTheme.typography.headlineSmall,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(color = MaterialTheme.colorScheme.surface)
                        .padding(vertical = 8.dp),
            )
            items.forEach { rowState ->
                ListItemFromState(rowState)
            }
        }

        // This gap before the about section is always emitted, even if actionsSection was absent.
        Spacer(modifier = Modifier.height(24.dp))

        state.aboutSection?.let { (header, items) ->
            Text(
                text = header.resolve(),
                style = MaterialTheme.typography.headlineSmall,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(color = MaterialTheme.colorScheme.surface)
                        .padding(vertical = 8.dp),
            )
            items.forEach { rowState ->
                ListItemFromState(rowState)
            }
        }

        // Developer options need both an internal email and a non-null section. Either missing
        // hides the section and its spacer.
        if (isInternalUser) {
            state.developerOptionsSection?.let { (header, items) ->
                Spacer(modifier = Modifier.height(24.dp))
                Text(
                    text = header.resolve(),
                    style = MaterialTheme.typography.headlineSmall,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .background(color = MaterialTheme.colorScheme.surface)
                            .padding(vertical = 8.dp),
                )
                items.forEach { rowState ->
                    ListItemFromState(rowState)
                }
            }
        }
    }
}
