/*
 * Guides the user through granting fine location, background location (on Android 10 and later)
 * and a battery-optimization exemption before the meter can be used. SetupMeterScreen keeps the
 * grant flags in remembered MutableState and re-reads the location flags each time the lifecycle
 * reaches RESUMED. It renders one clickable row per step, and each row either launches a runtime
 * permission request or raises a dialog flag. The dialog composables read and clear the
 * MutableState flags the screen hands them. The permission checks use checkSinglePermission of
 * PermissionsFragmentKt.kt, and the Context extension at the end opens system settings.
 */
package midanix.ridemeter.permissions

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import com.google.firebase.analytics.FirebaseAnalytics
import midanix.ridemeter.ComposeActivity
import midanix.ridemeter.R

/**
 * The NavHostController is used only to pop this screen off the back stack once every step is
 * done.
 */
@Composable
fun SetupMeterScreen(navHostController: NavHostController) {
    val context = LocalContext.current
    // Seeded from the current grant and kept by remember across recompositions, then updated from
    // three places: the launcher result, the row click and the resume effect.
    val locationPermissionGranted = remember { mutableStateOf(context.checkSinglePermission(Manifest.permission.ACCESS_FINE_LOCATION)) }
    // Before API 29 there is no separate background permission and a fine location grant already
    // covers background use, so the flag starts true and the finish button then depends only on
    // the other two steps.
    val backgroundLocationPermissionGranted = remember {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                mutableStateOf(context.checkSinglePermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
            }
            else -> {
                mutableStateOf(true)
            }
        }
    }

    // Not remembered, so it is re-evaluated on every recomposition. That is how the battery row
    // picks up a change made in system settings once the screen recomposes on return.
    val systemService = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    val isIgnoringOptimizations = systemService.isIgnoringBatteryOptimizations(context.packageName)
    val showIgnoreOptimizationsDialog = remember {
        mutableStateOf(false)
    }

    val showBackgroundLocationsDialog = remember {
        mutableStateOf(false)
    }
    // Having no enabled flag, this handler consumes every back press while the screen is composed.
    // The user cannot leave except through the finish button and only sees the toast.
    BackHandler {
        Toast.makeText(context, context.getString(R.string.in_order_to_continue_follow_the_steps), Toast.LENGTH_SHORT).show()
    }

    // Reading the lifecycle state through the delegate makes the whole screen recompose on each
    // lifecycle change. That also refreshes isIgnoringOptimizations and restarts the
    // LaunchedEffect below.
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState()
    // Re-check the permissions whenever the screen resumes, e.g. after returning from the system settings.
    LaunchedEffect(lifecycleState) {
        when (lifecycleState) {
            Lifecycle.State.DESTROYED -> Unit
            Lifecycle.State.INITIALIZED -> Unit
            Lifecycle.State.CREATED -> Unit
            Lifecycle.State.STARTED -> Unit
            // Only RESUMED re-checks. For example, the user switches location to "Allow all the
            // time" in app settings and returns, the state goes to RESUMED, and the background
            // flag becomes true.
            Lifecycle.State.RESUMED -> {
                locationPermissionGranted.value = context.checkSinglePermission(Manifest.permission.ACCESS_FINE_LOCATION)
                // Below Q the background flag is never re-read and keeps its initial true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    backgroundLocationPermissionGranted.value =
                        context.checkSinglePermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                }
            }
        }
    }

    // Captured once at first composition and afterwards only set to false, so it works as a
    // one-shot "may launch the runtime request" flag. The cast requires the context to be a
    // ComposeActivity. On a fresh install nothing has been asked yet, so the platform returns
    // false here.
    val shouldShowRequestPermissionRationale = remember {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                mutableStateOf(
                    ActivityCompat.shouldShowRequestPermissionRationale(
                        context as ComposeActivity,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    )
                )
            }
            else -> {
                // Below Q this value is never read, because only the Q+ background row passes it
                // on.
                mutableStateOf(true)
            }
        }
    }

    // Composes nothing unless the flag is true, so it can sit in the tree at all times.
    BatteryOptimizationCheck(showIgnoreOptimizationsDialog)

    // Only the Q+ background row can set this dialog's flag, so the dialog is composed only on
    // those versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        LaunchBackgroundLocationSettingsDialog(showBackgroundLocationsDialog)
    }

    // A denial writes false, which keeps the row's arrow icon showing and the finish button
    // disabled.
    val requestLocationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted: Boolean ->
            locationPermissionGranted.value = isGranted
        }
    )

    // Like the fine location launcher, but its result drives the background flag.
    val requestBackgroundLocationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted: Boolean ->
            backgroundLocationPermissionGranted.value = isGranted
        }
    )

    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 0.dp,
                    top = padding.calculateTopPadding(),
                    end = 0.dp,
                    bottom = padding.calculateBottomPadding()
                )
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = stringResource(id = R.string.welcome_to_meter),
                modifier = Modifier
                    .padding(16.dp),
                style = MaterialTheme.typography.headlineMedium
            )

            Text(
                text = stringResource(
                    id = R.string.click_on_each_step_listed_to_optimize_your_meter_experience_we_use_your_location_while_you_are_on_a_ride_to_calculate_the_distance_of_the_ride
                ),
                modifier = Modifier
                    .padding(16.dp),
                style = MaterialTheme.typography.bodyMedium
            )
            ListItem(
                headlineContent = { Text(text = "Allow Location Permissions") },
                modifier = Modifier.clickable {
                    // An existing grant only syncs the flag and launches no request. The Q and
                    // pre-Q branches both end up requesting ACCESS_FINE_LOCATION through the same
                    // launcher.
                    when {
                        context.checkSinglePermission(Manifest.permission.ACCESS_FINE_LOCATION) -> {
                            locationPermissionGranted.value = true
                        }
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                            context.checkLocationPermissionAPI29(
                                requestLocationPermissionLauncher,
                            )
                        }
                        else -> context.checkLocationPermissionAPI28(
                            requestLocationPermissionLauncher,
                        )
                    }
                },
                supportingContent = { Text(text = "In order for the meter to be able to calculate the distance and cost of the ride.") },
                trailingContent = {
                    if (locationPermissionGranted.value)
                        Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = stringResource(R.string.location_permission_granted)
                        )
                    else
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowForwardIos,
                            contentDescription = stringResource(R.string.enable_location_permissions)
                        )
                }
            )
            // Hidden below Q, where the background flag is already true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ListItem(
                    headlineContent = { Text(text = "Allow Background Location") },
                    modifier = Modifier.clickable {
                        // Whether this tap launches the runtime request or opens the settings
                        // dialog depends on the rationale flag, as traced in
                        // checkBackgroundLocationPermissionAPI29.
                        context.checkBackgroundLocationPermissionAPI29(
                            requestBackgroundLocationPermissionLauncher,
                            backgroundLocationPermissionGranted,
                            showBackgroundLocationsDialog,
                            shouldShowRequestPermissionRationale,
                        )
                    },
                    supportingContent = { Text(text = "In order for the ride to be tracked while you are not using the meter.") },
                    trailingContent = {
                        if (backgroundLocationPermissionGranted.value)
                            Icon(
                                imageVector = Icons.Default.Check,
                                contentDescription = stringResource(R.string.location_permission_granted)
                            )
                        else
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowForwardIos,
                                contentDescription = stringResource(R.string.enable_location_permissions)
                            )
                    }
                )
            }

            ListItem(
                headlineContent = {
                    Text(
                        text = "Disable Battery Optimization"
                    )
                },
                modifier = Modifier.clickable {
                    // A tap does nothing once the app is exempt. The value is the one read at the
                    // latest composition.
                    if (!isIgnoringOptimizations) {
                        showIgnoreOptimizationsDialog.value = true
                    }
                },
                supportingContent = {
                    Text(
                        text = "In order for the meter to not terminate the ride while running in the background."
                    )
                },
                trailingContent = {
                    if (isIgnoringOptimizations)
                        Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = "Location permission granted"
                        )
                    else
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowForwardIos,
                            contentDescription = stringResource(R.string.enable_background_activity)
                        )
                }
            )
            Spacer(modifier = Modifier.weight(1f))
            // Enabled only when all three conditions hold. Below Q the background term is always
            // true.
            Button(
                onClick = {
                    navHostController.popBackStack()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                enabled = run {
                    // Example: fine location granted, background granted, battery still optimized
                    // gives true && true && false, so the button stays disabled.
                    locationPermissionGranted.value &&
                        backgroundLocationPermissionGranted.value &&
                        isIgnoringOptimizations
                }
            ) {
                Text(text = "Start Using the Meter!")
            }
        }
    }
}

/**
 * The lint suppression covers the direct ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS request built
 * below.
 */
@SuppressLint("BatteryLife")
@Composable
fun BatteryOptimizationCheck(showIgnoreOptimizationsDialog: MutableState<Boolean>) {
    val context = LocalContext.current
    // Every way out of the dialog (outside tap, opening settings, or declining, which also logs an
    // analytics event) resets the flag to false, so another row tap is needed to show it again.
    if (showIgnoreOptimizationsDialog.value) {
        AlertDialog(
            onDismissRequest = { showIgnoreOptimizationsDialog.value = false },
            confirmButton = {
                FilledTonalButton(onClick = {
                    val intent = Intent().apply {
                        action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                        // The action needs a package URI naming this app, e.g. "package:" followed
                        // by context.packageName.
                        data = Uri.parse("package:".plus(context.packageName))
                    }
                    context.startActivity(intent)
                    showIgnoreOptimizationsDialog.value = false
                }) {
                    // The flag is cleared right after startActivity returns, so the dialog is gone
                    // when the user comes back from the system prompt.
                    Text(text = stringResource(id = R.string.open_settings))
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    FirebaseAnalytics.getInstance(context).logEvent("battery_optimizations_denied", null)
                    showIgnoreOptimizationsDialog.value = false
                }) {
                    Text(text = stringResource(id = R.string.no_thank_you))
                }
            },
            title = {
                Text(text = stringResource(id = R.string.disable_battery_optimization_title))
            },
            text = {
                Text(text = stringResource(id = R.string.main_act_ignore_battery))
            }
        )
    }
}

@Composable
fun LaunchBackgroundLocationSettingsDialog(showBackgroundLocationsDialog: MutableState<Boolean>) {
    val context = LocalContext.current
    // There is no dismiss button. Only an outside tap or the confirm button clears the flag.
    if (showBackgroundLocationsDialog.value) {
        AlertDialog(
            onDismissRequest = { showBackgroundLocationsDialog.value = false },
            confirmButton = {
                FilledTonalButton(onClick = {
                    context.launchMeterSettings()
                    showBackgroundLocationsDialog.value = false
                }) {
                    // Confirming opens this app's details page, where the message tells the user
                    // to set location to "all the time". The resume effect then picks up the new
                    // grant.
                    Text("Launch Settings")
                }
            },
            title = {
                Text("Background Location Permission")
            },
            text = {
                Text("In order for the background activity to keep track of your ride, location tracking is required, Go to **All Permissions** and allow it to work all the time.")
            }
        )
    }
}

/**
 * Requests fine location only when it is not granted yet. The outcome arrives through the
 * launcher's callback, not as a return value.
 */
fun Context.checkLocationPermissionAPI28(requestPermissionLauncher: ActivityResultLauncher<String>) {
    if (!checkSinglePermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
        requestPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }
}

/**
 * The body matches the API 28 variant: request ACCESS_FINE_LOCATION if missing and let the
 * launcher callback update the state.
 */
fun Context.checkLocationPermissionAPI29(
    requestPermissionLauncher: ActivityResultLauncher<String>
) {
    if (!checkSinglePermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
        requestPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }
}

/**
 * Order matters. First an existing grant just sets the flag and returns. Then a true rationale
 * flag is cleared before one runtime request is launched. Otherwise the settings dialog is shown.
 * Trace: after an earlier denial the rationale starts true, so the first tap launches the request
 * and later taps show the dialog. On a fresh install it starts false, so the first tap goes
 * straight to the dialog.
 */
fun Context.checkBackgroundLocationPermissionAPI29(
    requestBackgroundLocationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    backgroundLocationPermissionGranted: MutableState<Boolean>,
    showBackgroundLocationsDialog: MutableState<Boolean>,
    shouldShowRequestPermissionRationale: MutableState<Boolean>,
) {
    if (checkSinglePermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
        backgroundLocationPermissionGranted.value = true
        return
    }
    if (shouldShowRequestPermissionRationale.value) {
        // Cleared before launching, so a second tap can never launch the runtime request again
        // during this screen's lifetime.
        shouldShowRequestPermissionRationale.value = false
        requestBackgroundLocationPermissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    } else {
        showBackgroundLocationsDialog.value = true
    }
}

/**
 * Opens the system app-details page for the receiver context's own package.
 */
fun Context.launchMeterSettings() {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
    intent.data = Uri.parse("package:$packageName")
    startActivity(intent)
}
