/*
 * Lets a user either join an existing fleet by entering a code or start creating a new one. The
 * public CreateFleetScreen gets a CreateFleetViewModel built with the maps API key and collects
 * its state flows. It also reacts to the view model's fleet flow and one-shot view effects with
 * toasts, navigation or opening a URI. It then hands plain values and remembered callbacks to a
 * private stateless overload, which shows a spinner while loading and CreateFleetForm otherwise.
 * The form sends typed text back through setJoinCodeInputValue, so the view model owns both the
 * code value and whether Join is enabled.
 */
package midanix.ridemeter.screens.createfleet

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import midanix.ridemeter.FleetMapScreenRoute
import midanix.ridemeter.R
import midanix.ridemeter.SignInScreenRoute

@Composable
fun CreateFleetScreen(navHostController: NavHostController, mapsApiKey: String?) {
    // The factory is used only when no view model exists yet in the current ViewModelStoreOwner,
    // so later recompositions reuse that instance and a changed mapsApiKey does not reach it.
    val viewModel: CreateFleetViewModel = viewModel(
        factory = CreateFleetViewModel.Factory(mapsApiKey),
    )

    // Starting from true shows the spinner until isLoading first emits, so the form never flashes
    // before loading state is known.
    val isLoading by viewModel.isLoading.collectAsState(initial = true)
    val isJoinFleetLoading by viewModel.isJoinFleetLoading.collectAsState()
    val joinCodeInputValue by viewModel.joinCodeInputValue.collectAsState()
    // Starting from false keeps the Join button and the keyboard Done action disabled until the
    // view model reports otherwise.
    val isJoinCodeButtonEnabled by viewModel.isJoinCodeButtonEnabled.collectAsState(false)
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current

    // Keyed on Unit, this collector starts once when the screen enters composition and is
    // cancelled when it leaves; only non-null fleet emissions trigger onFleetLoaded, and null ones
    // are ignored.
    LaunchedEffect(Unit) {
        viewModel.fleet.collect { fleet ->
            fleet?.let {
                viewModel.onFleetLoaded(context)
            }
        }
    }
    // One-shot effects are handled here rather than as state, so a toast or navigation runs once
    // per emission instead of on every recomposition.
    LaunchedEffect(Unit) {
        viewModel.viewEffects.collect { effect ->
            when (effect) {
                is CreateFleetViewModel.ViewEffects.ShowNetworkToast -> Toast.makeText(
                    context,
                    effect.toastStringRes,
                    Toast.LENGTH_SHORT
                ).show()

                // Popping up to and including the start destination empties the back stack, so
                // Back from the fleet map does not return here; launchSingleTop stops a repeated
                // effect from stacking a second map entry.
                CreateFleetViewModel.ViewEffects.NavigateToFleetMapFragment -> navHostController.navigate(
                    route = FleetMapScreenRoute,
                ) {
                    launchSingleTop = true
                    popUpTo(navHostController.graph.startDestinationId) {
                        inclusive = true
                    }
                }

                is CreateFleetViewModel.ViewEffects.DisplayNetworkError -> {
                    Toast.makeText(context, effect.toastText, Toast.LENGTH_SHORT).show()
                }

                // Sign-in is pushed on top without popping anything, so this screen stays on the
                // back stack beneath it.
                CreateFleetViewModel.ViewEffects.ShowSignInScreen -> {
                    Toast.makeText(context, R.string.sign_in_to_create_fleet, Toast.LENGTH_SHORT)
                        .show()
                    navHostController.navigate(SignInScreenRoute(true))
                }

                is CreateFleetViewModel.ViewEffects.OpenFleetOnboarding -> {
                    uriHandler.openUri(effect.url)
                }
            }
        }
    }

    // Remembering the lambdas per view model keeps their identity stable across recompositions, so
    // the stateless overload and the form get equal callbacks when only other state changes.
    val onCreateFleetClicked = remember(viewModel) { { viewModel.onCreateFleetClicked() } }
    val onJoinFleetClicked = remember(viewModel) { { viewModel.onJoinFleetClicked() } }
    val setJoinCodeInputValue = remember(viewModel) { { joinCode: String -> viewModel.setJoinCodeInputValue(joinCode) } }
CreateFleetScreen(
    isLoading,
    isJoinFleetLoading,
    joinCodeInputValue,
    isJoinCodeButtonEnabled,
    onCreateFleetClicked,
    onJoinFleetClicked,
    setJoinCodeInputValue
)
}

/**
 * Depends only on its parameters, with no view model or context, so what it shows follows entirely
 * from the values passed in.
 */
@Composable
private fun CreateFleetScreen(
    isLoading: Boolean,
    isJoinFleetLoading: Boolean,
    joinCodeInputValue: String,
    isJoinCodeButtonEnabled: Boolean,
    onCreateFleetClicked: () -> Unit,
    onJoinFleetClicked: () -> Unit,
    setJoinCodeInputValue: (String) -> Unit
){
    // Loading takes precedence over everything else; the form, including its join spinner, is
    // shown only once isLoading is false.
    when {
        isLoading -> {
            CircularProgressIndicator(
                modifier = Modifier
                    .statusBarsPadding()
                    .padding(start = 16.dp, end = 16.dp)
                    .size(64.dp)
            )
        }

        else -> {
            CreateFleetForm(
                isJoinFleetLoading = isJoinFleetLoading,
                onFormSubmitClicked = onCreateFleetClicked,
                onJoinFleetButtonClicked = onJoinFleetClicked,
                joinCodeInputValue = joinCodeInputValue,
                setJoinCodeInputValue = setJoinCodeInputValue,
                isJoinCodeButtonEnabled = isJoinCodeButtonEnabled,
            )
        }
    }
}

@Composable
fun CreateFleetForm(
    isJoinFleetLoading: Boolean,
    onFormSubmitClicked: () -> Unit,
    onJoinFleetButtonClicked: () -> Unit,
    joinCodeInputValue: String,
    setJoinCodeInputValue: (String) -> Unit,
    isJoinCodeButtonEnabled: Boolean,
) {
    Column(
        modifier = Modifier
            .statusBarsPadding()
            .padding(start = 16.dp, end = 16.dp)
            .fillMaxHeight()
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            text = stringResource(R.string.join_a_fleet),
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.padding(4.dp))
        Text(
            text = stringResource(R.string.have_a_fleet_code_enter_it_below_to_join_a_fleet),
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.padding(8.dp))

        // The field is controlled: it shows only what the view model sends back, so each keystroke
        // appears after setJoinCodeInputValue updates joinCodeInputValue.
        TextField(
            value = joinCodeInputValue,
            onValueChange = remember(setJoinCodeInputValue) { { setJoinCodeInputValue(it) } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.fleet_code)) },
            keyboardOptions = KeyboardOptions(
                imeAction = when {
                    // The Done key is offered only when joining is allowed; otherwise the keyboard
                    // shows no action.
                    isJoinCodeButtonEnabled -> ImeAction.Done
                    else -> ImeAction.None
                },
            ),
            keyboardActions = KeyboardActions(
                onDone = remember(isJoinCodeButtonEnabled, onJoinFleetButtonClicked) {
                    {
                        // Checked again because the remembered lambda can be invoked from the
                        // keyboard even when the IME action is not offered, so a disabled Join
                        // state never starts a request.
                        if (isJoinCodeButtonEnabled) {
                            onJoinFleetButtonClicked()
                        }
                    }
                }
            ),
        )

        Spacer(Modifier.padding(20.dp))

        Spacer(modifier = Modifier.weight(1f))

        // While a join request runs, the spinner replaces the Join button, which prevents a second
        // tap from sending another request.
        if (isJoinFleetLoading) {
            CircularProgressIndicator()
        } else {
            Button(
                onClick = remember(onJoinFleetButtonClicked) { { onJoinFleetButtonClicked() } },
                modifier = Modifier.fillMaxWidth(),
                enabled = isJoinCodeButtonEnabled,
            ) {
                Text(text = stringResource(R.string.join))
            }
        }

        Spacer(Modifier.padding(8.dp))

        // The two dividers get equal 0.5 weights, so they split the width left after the "or"
        // label and keep it centred between two lines.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HorizontalDivider(modifier = Modifier.weight(0.5f))
            Text(
                text = stringResource(R.string.or),
                modifier = Modifier.padding(8.dp),
            )
            HorizontalDivider(modifier = Modifier.weight(0.5f))
        }

        Text(
            text = stringResource(R.string.create_a_fleet),
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.padding(4.dp))
        // Unlike the other texts, this one has no fillMaxWidth, so it takes its own width and
        // stays aligned to the column's start.
        Text(
            text = stringResource(R.string.creating_to_manage_and_dispatch_taxis),
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.padding(20.dp))

        Spacer(Modifier.padding(20.dp).weight(1f))

        // The create button has no enabled flag, so it is always clickable; whether creation
        // proceeds, asks for sign-in or opens onboarding depends only on the view model's effects
        // handled above.
        Button(
            onClick = remember(onFormSubmitClicked) { { onFormSubmitClicked() } },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(text = stringResource(R.string.create_a_fleet))
        }
        Spacer(Modifier.padding(4.dp))
    }
}
