/*
 * Wraps a screen's Compose content in shared behavior driven by one primary BaseViewModel and
 * optional secondary ones. Their UI states are collected and passed to the caller's slots. Their
 * view effects are merged into one flow that BaseViewEffectCollector handles for navigation, place
 * autocomplete, focus and Stripe onboarding. Lifecycle hooks on the primary view model (shown,
 * resumed, paused, visibility) fire from Compose effects. The primary state's isVisible, isDialog
 * and primaryLoadingState then decide whether nothing, an AlertDialog or a full Scaffold is drawn,
 * and whether it holds the loading, error or success content.
 */
package midanix.ridemeter.screens.base

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel as composeViewModel
import androidx.navigation.NavController
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.PlaceAutocompleteActivity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import midanix.ridemeter.StripeOnboardingViewModel
import midanix.ridemeter.ads.InterstitialAdManager
import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.LoadingState
import midanix.ridemeter.screens.base.uistate.component.button.ButtonFromState
import midanix.ridemeter.screens.base.uistate.component.textbutton.TextButtonFromState
import midanix.ridemeter.screens.base.uistate.resolve

/**
 * Main entry point: the caller supplies view models and slot composables, and gets back
 * navigation, effect handling and state-based switching between loading, error and success.
 */
@Composable
fun <T : BaseUiState> BaseView(
    testTag: String,
    modifier: Modifier = Modifier,
    viewModel: BaseViewModel<T>,
    secondaryViewModels: List<BaseViewModel<*>> = emptyList(),
    navController: NavController,
    isPullToRefreshEnabled: Boolean = false,
    isRetryEnabled: Boolean = true,
    applyNavigationBarsPadding: Boolean = true,
    showInterstitialAd: Boolean = false,
    usesStripeOnboarding: Boolean = false,
    // clearTop pops the current screen as well, so Back from the new route does not return to it.
    onNavigateToRoute: (Any, Boolean) -> Unit = { route, clearTop ->
        navController.navigate(route) { if (clearTop) popUpTo(navController.currentDestination!!.id) { inclusive = true } }
    },
    onNavigateBack: () -> Unit = { navController.popBackStack() },
    onViewEffect: (suspend (effect: BaseViewEffect) -> Unit)? = null,
    onPlaceSelected: ((place: Place, searchFrom: String) -> Unit)? = null,
    topBar: (@Composable (uiState: T) -> Unit)? = null,
    bottomBar: (@Composable (uiState: T) -> Unit)? = null,
    floatingAction: (@Composable (uiState: T) -> Unit)? = null,
    loadingContent: (@Composable () -> Unit)? = null,
    errorContent: (@Composable (message: String, onRetry: (() -> Unit)?) -> Unit)? = null,
    successContent: @Composable (uiState: T, secondaryUiStates: List<BaseUiState>) -> Unit,
) {
    // collectAsState recomposes this function on every new primary state.
    val uiState by viewModel.uiState.collectAsState()
    // The states keep the order of secondaryViewModels, and the index-based effects below rely on
    // that to reach the matching view model.
    val secondaryUiStates = secondaryViewModels.map { it.uiState.collectAsState().value }

    // Keyed on both flags, so it runs on first composition and again only when isVisible or
    // isDialog changes.
    LaunchedEffect(uiState.isVisible, uiState.isDialog) {
        viewModel.onVisibilityChanged(uiState.isVisible, uiState.isDialog)
    }

    // One effect per secondary state; the index from forEachIndexed picks the view model that
    // produced that state.
    secondaryUiStates.forEachIndexed { index, secondaryUiState ->
        LaunchedEffect(secondaryUiState.isVisible, secondaryUiState.isDialog) {
            secondaryViewModels[index].onVisibilityChanged(secondaryUiState.isVisible, secondaryUiState.isDialog)
        }
    }

    // Effects of the primary and all secondary view models are handled by one collector
    val mergedViewEffects = remember(viewModel, secondaryViewModels) {
        // With no secondaries the primary flow is used directly and merge is skipped.
        if (secondaryViewModels.isEmpty()) {
            viewModel.viewEffects
        } else {
            // merge emits effects in arrival order, so effects from different view models carry no
            // ordering guarantee.
            merge(
                *buildList<Flow<BaseViewEffect>> {
                    add(viewModel.viewEffects)
                    secondaryViewModels.forEach { add(it.viewEffects) }
                }.toTypedArray()
            )
        }
    }

    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // The Stripe view model is requested from the current ViewModelStoreOwner only when
    // usesStripeOnboarding is true; otherwise the collector receives null.
    val stripeOnboardingViewModel: StripeOnboardingViewModel? =
        if (usesStripeOnboarding) composeViewModel<StripeOnboardingViewModel>() else null

    // Keyed on the instance, so initializeManager runs once for each obtained view model and is
    // skipped when it is null.
    LaunchedEffect(stripeOnboardingViewModel) {
        stripeOnboardingViewModel?.initializeManager()
    }

    // Remembered so the autocomplete result can be matched to the request that opened it
    val latestAutocompleteConfig = remember { mutableStateOf(AutocompleteConfig()) }
    val latestAutocompleteTag = remember { mutableStateOf("") }

    // Keyed on testTag: onScreenShown runs on first composition and again only if the tag changes,
    // unlike onScreenResumed, which follows the lifecycle.
    LaunchedEffect(testTag) {
        viewModel.onScreenShown()
    }

    // The result is ignored unless the code is RESULT_OK and an Intent came back, so a cancelled
    // search reaches neither fetchAndSelectPlace nor onPlaceSelected.
    val autocompleteLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == PlaceAutocompleteActivity.RESULT_OK) {
            val data = result.data
            if (data != null) {
                // Runs in the composition scope, so the lookup is cancelled if BaseView leaves
                // composition; it gets the remembered state holders and reads their values at the
                // time of the result.
                coroutineScope.launch {
                    fetchAndSelectPlace(context, data, latestAutocompleteConfig, onPlaceSelected, latestAutocompleteTag)
                }
            }
        }
    }

    // Runs once when this branch enters composition; if showInterstitialAd turns true later, the
    // load starts at that point, and dispose has nothing to undo.
    if (showInterstitialAd) {
        DisposableEffect(Unit) {
            InterstitialAdManager.getInstance().maybeLoadAd(context)
            onDispose { }
        }
    }

    // Keyed on Unit, so the collector and the callbacks it captures come from the first
    // composition; lambdas passed in on later recompositions are not seen.
    LaunchedEffect(Unit) {
        // Effects not matched by the collector go to onViewEffect. If it is null they are dropped.
        mergedViewEffects.collect(
            BaseViewEffectCollector(
                onNavigateBack, context, onNavigateToRoute, autocompleteLauncher, focusManager,
                usesStripeOnboarding, stripeOnboardingViewModel, onViewEffect,
                latestAutocompleteConfig, latestAutocompleteTag,
            )
        )
    }

    // onScreenResumed runs each time the lifecycle reaches RESUMED; onScreenPaused runs on pause
    // or when this leaves composition, so the two calls stay paired.
    LifecycleResumeEffect(Unit) {
        viewModel.onScreenResumed(context)
        onPauseOrDispose {
            viewModel.onScreenPaused()
        }
    }

    // Always intercepts system Back and notifies the primary, then each secondary in list order;
    // this handler pops nothing itself.
    BackHandler(enabled = true) {
        viewModel.onBackNavigation()
        secondaryViewModels.forEach { it.onBackNavigation() }
    }

    // While the primary state is invisible nothing is drawn, including the general alert dialogs
    // below.
    if (uiState.isVisible) {
        if (uiState.isDialog) {
            // Dialog mode: dismissing by tapping outside or pressing Back calls only the primary
            // view model's onBackNavigation.
            AlertDialog(
                onDismissRequest = { viewModel.onBackNavigation() },
                confirmButton = {
                    if (uiState.dialogConfirmButton != null) {
                        ButtonFromState(uiState.dialogConfirmButton!!, Modifier.wrapContentWidth())
                    }
                },
                modifier = Modifier.testTag(testTag),
                dismissButton = {
                    if (uiState.dialogDismissButton != null) {
                        TextButtonFromState(uiState.dialogDismissButton!!, Modifier.height(48.dp))
                    } else {
                        // Used when the state supplies no dismiss button; it reports the click to
                        // the primary view model.
                        TextButton(
                            onClick = { viewModel.onDialogDismissButtonClicked() },
                            modifier = Modifier.height(48.dp),
                        ) {
                            Text("Cancel")
                        }
                    }
                },
                title = if (uiState.dialogTitle != null) {
                    {
                        // The title slot is filled only when dialogTitle is non-null; otherwise
                        // null is passed and the dialog has no title area.
                        Text(
                            text = uiState.dialogTitle!!.resolve(),
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Center,
                        )
                    }
                } else {
                    null
                },
                text = {
                    when (uiState.primaryLoadingState) {
                        // invoke returns Unit, which is non-null, so the elvis fallback runs only
                        // when loadingContent itself is null.
                        LoadingState.LOADING -> loadingContent?.invoke() ?: DefaultLoadingContent(uiState.isDialog)
                        // The message is fixed text, and a retry callback is passed only when
                        // isRetryEnabled is true; otherwise the default content shows no Retry
                        // button.
                        LoadingState.ERROR -> errorContent?.invoke(
                            "Something went wrong",
                            if (isRetryEnabled) viewModel::onRetry else null,
                        ) ?: DefaultErrorContent(
                            message = "Something went wrong",
                            onRetry = if (isRetryEnabled) viewModel::onRetry else null,
                            isDialog = uiState.isDialog,
                        )
                        // The success slot gets both the primary state and the list of secondary
                        // states.
                        LoadingState.SUCCESS -> successContent(uiState, secondaryUiStates)
                    }
                },
            )
        } else {
            // Insets are applied by hand on the Column and the content Box below.
            Scaffold(modifier = modifier.fillMaxSize().testTag(testTag)) {
                var columnModifier = Modifier.fillMaxSize()
                if (applyNavigationBarsPadding) {
                    // Applied to the whole column, so the bottom bar also stays above the
                    // navigation bar.
                    columnModifier = columnModifier.windowInsetsPadding(WindowInsets.navigationBars)
                }
                Column(modifier = columnModifier) {
                    topBar?.invoke(uiState)

                    // weight(1f) gives the content all the height left after the top and bottom
                    // bars are measured.
                    var contentModifier = Modifier.fillMaxWidth().weight(1f)
                    // Without a top bar the content itself has to stay clear of the status bar
                    if (topBar == null) {
                        contentModifier = contentModifier.windowInsetsPadding(WindowInsets.statusBars)
                    }
                    Box(modifier = contentModifier) {
                        when (uiState.primaryLoadingState) {
                            LoadingState.LOADING -> loadingContent?.invoke() ?: DefaultLoadingContent(uiState.isDialog)
                            LoadingState.ERROR -> errorContent?.invoke(
                                "Something went wrong",
                                if (isRetryEnabled) viewModel::onRetry else null,
                            ) ?: DefaultErrorContent(
                                message = "Something went wrong",
                                onRetry = if (isRetryEnabled) viewModel::onRetry else null,
                                isDialog = uiState.isDialog,
                            )
                            LoadingState.SUCCESS -> {
                                Box(modifier = Modifier.fillMaxSize()) {
                                    // Pull-to-refresh wraps only the success content, and its
                                    // spinner follows uiState.isRefreshing rather than local
                                    // state.
                                    if (isPullToRefreshEnabled) {
                                        PullToRefreshBox(
                                            isRefreshing = uiState.isRefreshing,
                                            onRefresh = viewModel::onRefresh,
                                            modifier = Modifier.fillMaxSize(),
                                        ) {
                                            successContent(uiState, secondaryUiStates)
                                        }
                                    } else {
                                        successContent(uiState, secondaryUiStates)
                                    }
                                    // Drawn after the content inside the same Box, so the action
                                    // floats above it at the bottom-end corner, and only in the
                                    // success state.
                                    if (floatingAction != null) {
                                        Box(modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp)) {
                                            floatingAction(uiState)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Placed after the weighted Box, so it sits at the bottom of the column.
                    bottomBar?.invoke(uiState)
                }
            }
        }

        // General alert dialogs show in both dialog and screen modes, the primary one first and
        // then one per secondary state that has one.
        uiState.generalAlertDialog?.let { GeneralAlertDialog(it) }
        secondaryUiStates.forEach { secondaryUiState ->
            secondaryUiState.generalAlertDialog?.let { GeneralAlertDialog(it) }
        }
    }
}

/**
 * Convenience overload for screens whose success content needs only the primary state; it forwards
 * every argument and drops the secondary states.
 */
@Composable
fun <T : BaseUiState> BaseView(
    testTag: String,
    modifier: Modifier = Modifier,
    viewModel: BaseViewModel<T>,
    secondaryViewModels: List<BaseViewModel<*>> = emptyList(),
    navController: NavController,
    isPullToRefreshEnabled: Boolean = false,
    isRetryEnabled: Boolean = true,
    applyNavigationBarsPadding: Boolean = true,
    showInterstitialAd: Boolean = false,
    usesStripeOnboarding: Boolean = false,
    // clearTop pops the current screen as well, so Back from the new route does not return to it.
    onNavigateToRoute: (Any, Boolean) -> Unit = { route, clearTop ->
        navController.navigate(route) { if (clearTop) popUpTo(navController.currentDestination!!.id) { inclusive = true } }
    },
    onNavigateBack: () -> Unit = { navController.popBackStack() },
    onViewEffect: (suspend (effect: BaseViewEffect) -> Unit)? = null,
    onPlaceSelected: ((place: Place, searchFrom: String) -> Unit)? = null,
    topBar: (@Composable (uiState: T) -> Unit)? = null,
    bottomBar: (@Composable (uiState: T) -> Unit)? = null,
    floatingAction: (@Composable (uiState: T) -> Unit)? = null,
    loadingContent: (@Composable () -> Unit)? = null,
    errorContent: (@Composable (message: String, onRetry: (() -> Unit)?) -> Unit)? = null,
    successContent: @Composable (uiState: T) -> Unit,
) {
    BaseView(
        testTag = testTag,
        modifier = modifier,
        viewModel = viewModel,
        secondaryViewModels = secondaryViewModels,
        navController = navController,
        isPullToRefreshEnabled = isPullToRefreshEnabled,
        isRetryEnabled = isRetryEnabled,
        applyNavigationBarsPadding = applyNavigationBarsPadding,
        showInterstitialAd = showInterstitialAd,
        usesStripeOnboarding = usesStripeOnboarding,
        onNavigateToRoute = onNavigateToRoute,
        onNavigateBack = onNavigateBack,
        onViewEffect = onViewEffect,
        onPlaceSelected = onPlaceSelected,
        topBar = topBar,
        bottomBar = bottomBar,
        floatingAction = floatingAction,
        loadingContent = loadingContent,
        errorContent = errorContent,
        successContent = { uiState, _ -> successContent(uiState) },
    )
}

@Composable
private fun DefaultLoadingContent(isDialog: Boolean = false) {
    // In a dialog the indicator only fills the width, because AlertDialog sizes itself around its
    // text slot; on a screen it is centered in the whole area.
    Box(
        modifier = if (isDialog) Modifier.fillMaxWidth() else Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
    }
}

@Composable
private fun DefaultErrorContent(
    message: String,
    onRetry: (() -> Unit)?,
    isDialog: Boolean = false,
) {
    // Built once so the dialog and the screen paths draw the same message and Retry layout.
    val content: @Composable () -> Unit = {
        Column(
            modifier = if (isDialog) Modifier.fillMaxWidth() else Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = message,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )
            // Retry appears only when a callback is given, which BaseView does only when
            // isRetryEnabled is true.
            if (onRetry != null) {
                Button(onClick = onRetry, modifier = Modifier.padding(top = 8.dp)) {
                    Text("Retry")
                }
            }
        }
    }

    // A dialog sizes itself around the content, a screen centers it
    if (isDialog) {
        content()
    } else {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            content()
        }
    }
}

/**
 * Calls only the given view model's onBackNavigation, unlike system Back in BaseView, which also
 * notifies the secondary view models.
 */
@Composable
fun <T : BaseUiState> BackNavigationIcon(viewModel: BaseViewModel<T>) {
    IconButton(onClick = { viewModel.onBackNavigation() }) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
        )
    }
}
