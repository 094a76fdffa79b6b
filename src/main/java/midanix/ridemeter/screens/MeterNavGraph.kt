/*
 * Builds the app's navigation host, mapping each typed route class to the composable screen that
 * renders it. The screens decode their arguments from the back stack entry with toRoute, using
 * typeMap or typeMapForNav for routes that carry custom types. Inside the builder, five
 * destinations are also recorded in TopLevelDestinationRegistry as top-level tabs. Nearly every
 * screen receives the same NavController and navigates on its own. The lambdas passed in here
 * decide where the user goes when a screen closes. PaywallScreen serves the
 * subscription-management route: it checks the country first, then either hands off to an external
 * pricing page and pops itself, or shows the in-app paywall.
 */
package midanix.ridemeter.screens

import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import com.revenuecat.purchases.ui.revenuecatui.Paywall
import com.revenuecat.purchases.ui.revenuecatui.PaywallOptions
import midanix.ridemeter.AddFeesScreenRoute
import midanix.ridemeter.ComponentLibraryScreenRoute
import midanix.ridemeter.CreateScheduledRideScreenRoute
import midanix.ridemeter.DispatchHistoryScreenRoute
import midanix.ridemeter.EditCustomFareFragmentRouteWithFleetId
import midanix.ridemeter.EditCustomFareScreenRoute
import midanix.ridemeter.FleetMapScreenRoute
import midanix.ridemeter.FleetSubscriptionWarningScreenRoute
import midanix.ridemeter.IncomingDispatchScreenRoute
import midanix.ridemeter.JoinOrCreateFleetScreenRoute
import midanix.ridemeter.ManageFleetScreenRoute
import midanix.ridemeter.ManageSubscriptionScreenRoute
import midanix.ridemeter.OnboardingScreenRoute
import midanix.ridemeter.PickingUpScreenRoute
import midanix.ridemeter.PostTripFlowScreenRoute
import midanix.ridemeter.RidingFragmentRoute
import midanix.ridemeter.Screen
import midanix.ridemeter.SignInScreenRoute
import midanix.ridemeter.TripOptionsScreenRoute
import midanix.ridemeter.common.util.CountryUtils
import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.screens.addfees.AddFeesScreen
import midanix.ridemeter.screens.base.nav.TopLevelDestinationRegistry
import midanix.ridemeter.screens.base.nav.navigateTo
import midanix.ridemeter.screens.componentlibrary.ComponentLibraryScreen
import midanix.ridemeter.screens.createfleet.CreateFleetScreen
import midanix.ridemeter.screens.createscheduledride.CreateScheduledRideScreen
import midanix.ridemeter.screens.dispatchhistory.DispatchHistoryScreen
import midanix.ridemeter.screens.dispatchincoming.IncomingDispatchScreen
import midanix.ridemeter.screens.dispatchpickingup.PickingUpScreen
import midanix.ridemeter.screens.editcustomfare.EditCustomFareScreen
import midanix.ridemeter.screens.exportcsv.ExportCSVScreen
import midanix.ridemeter.screens.financialdetails.FinancialDetailsScreen
import midanix.ridemeter.screens.fleetmap.FleetMapScreen
import midanix.ridemeter.screens.fleetnewuserexperience.FleetNewUserExperienceScreen
import midanix.ridemeter.screens.fleetsubscriptionwarning.FleetSubscriptionWarningDialog
import midanix.ridemeter.screens.history.HistoryListScreen
import midanix.ridemeter.screens.managefleet.ManageFleetScreen
import midanix.ridemeter.screens.onboarding.OnboardingScreen
import midanix.ridemeter.screens.posttripflow.PostTripFlowScreen
import midanix.ridemeter.screens.profile.ProfileScreen
import midanix.ridemeter.screens.riding.NavigationViewModel
import midanix.ridemeter.screens.riding.RidingScreen
import midanix.ridemeter.screens.ridingv2.RidingScreenV2
import midanix.ridemeter.screens.scheduledtab.ScheduledTabScreen
import midanix.ridemeter.screens.settings.SettingsScreen
import midanix.ridemeter.screens.signin.SignInScreen
import midanix.ridemeter.screens.startride.StartRideScreen
import midanix.ridemeter.screens.tripoptions.TripOptionsScreen
import midanix.ridemeter.typeMap
import midanix.ridemeter.typeMapForNav

@Composable
fun PaywallScreen(navController: NavController) {
    // The context is captured here so the effect below can use it for the country lookup and for
    // opening the pricing page.
    val context = LocalContext.current
    // This starts as false, so the paywall is composed on the first frame before the country check
    // finishes. If the check then returns true, the recomposition removes the paywall again.
    val isEthiopia = remember { mutableStateOf(false) }
    
    // Check country and handle redirect
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once each time this destination enters composition. The result
        // is written into state so the branch below recomposes.
        isEthiopia.value = CountryUtils.isUserInEthiopia(context)
        if (isEthiopia.value) {
            CountryUtils.openPricingPage(context)
            // After the external pricing page is opened, this entry is popped so the user comes
            // back to the previous screen rather than to an empty one.
            navController.popBackStack()
        }
    }
    
    // Only show paywall if not in Ethiopia
    if (!isEthiopia.value) {
        // The Scaffold padding is consumed as window insets instead of being applied as padding,
        // so the paywall content can lay itself out against the remaining insets.
        Scaffold { paddingValues ->
            Box(
                contentAlignment = Alignment.TopStart,
                modifier = Modifier
                    .fillMaxSize()
                    .consumeWindowInsets(paddingValues)
            ) {
                // Closing the paywall pops this entry. Purchase results go through
                // MeterPaywallListener, which receives the same controller.
                val options = PaywallOptions.Builder(dismissRequest = {
                    navController.popBackStack()
                }).setListener(MeterPaywallListener(navController)).build()
                Paywall(options = options)
            }
        }
    }
}

/**
 * startDestination is typed Any because destinations are type-safe route objects or classes rather
 * than string routes. The caller picks which one the graph opens on.
 */
@Composable
fun MeterNavGraph(
    meterViewModel: MeterViewModel,
    navController: NavHostController,
    startDestination: Any,
) {
    NavHost(
        navController = navController,
        startDestination = startDestination,
    ) {
        // The registry key is the route's qualified class name. It falls back to the simple name
        // and then to an empty string when Kotlin reflection returns null, for example for local
        // or anonymous classes. The same pattern is repeated for each top-level tab below.
        TopLevelDestinationRegistry.registerTopLevelRoute(SignInScreenRoute::class.qualifiedName ?: SignInScreenRoute::class.simpleName ?: "")
        composable<SignInScreenRoute> {
            SignInScreen(navController)
        }

        // The onboarding step comes from the route, so each step is a separate back stack entry.
        composable<OnboardingScreenRoute> { navBackStackEntry ->
            val route: OnboardingScreenRoute = navBackStackEntry.toRoute()
            OnboardingScreen(navController, step = route.step)
        }

        TopLevelDestinationRegistry.registerTopLevelRoute(Screen.StartRide::class.qualifiedName ?: Screen.StartRide::class.simpleName ?: "")
        composable<Screen.StartRide> {
            StartRideScreen(navController)
        }

        // typeMap is needed here because the route carries a trip object that Navigation cannot
        // serialize on its own.
        composable<TripOptionsScreenRoute>(typeMap = typeMap) { navBackStackEntry ->
            val route: TripOptionsScreenRoute = navBackStackEntry.toRoute()
            val trip = route.trip
            val shouldNavigateToTabsAfterClose =
                route.shouldNavigateToTabsAfterClose
            TripOptionsScreen(
                navController,
                trip,
                shouldNavigateToTabsAfterClose,
                {
                    // The close callback has three cases. If a riding mode is set, the user goes
                    // to the tab for that mode. Otherwise, if the route asks for it, they go to
                    // the StartRide tab. In every other case the screen simply pops.
                    if (route.ridingMode != null) {
                        // ESTIMATE and METER both land on StartRide, and SCHEDULED lands on
                        // ScheduledRides. Because this when is used as an expression, adding a new
                        // mode would stop it from compiling until the mode is mapped.
                        val target = when (route.ridingMode) {
                            midanix.ridemeter.models.RidingMode.ESTIMATE,
                            midanix.ridemeter.models.RidingMode.METER -> Screen.StartRide
                            midanix.ridemeter.models.RidingMode.SCHEDULED -> Screen.ScheduledRides
                        }
                        navController.navigate(target) {
                            // popUpTo the start destination with inclusive = false clears every
                            // entry above the start. launchSingleTop stops a second copy of the
                            // tab from being pushed when it is already on top.
                            popUpTo(navController.graph.startDestinationId) { inclusive = false }
                            launchSingleTop = true
                        }
                    } else if (route.shouldNavigateToTabsAfterClose) {
                        // Return to the tabs without popping the start destination itself.
                        try {
                            navController.navigate(Screen.StartRide) {
                                popUpTo(navController.graph.startDestinationId) {
                                    inclusive = false
                                }
                                launchSingleTop = true
                            }
                        } catch (e: Exception) {
                            // If the navigation with popUpTo throws, this retries a plain navigate
                            // that leaves the back stack as it is. If that also throws, the
                            // exception is swallowed and the user stays on trip options.
                            try {
                                navController.navigate(Screen.StartRide)
                            } catch (ignored: Exception) {
                            }
                        }
                    } else {
                        navController.popBackStack()
                    }
                }
            )
        }

        composable<PostTripFlowScreenRoute>(typeMap = typeMap) { navBackStackEntry ->
            val route: PostTripFlowScreenRoute = navBackStackEntry.toRoute()
            val tripId = route.tripId
            PostTripFlowScreen(navController, tripId)
        }
        composable<AddFeesScreenRoute>(typeMap = typeMap) { navBackStackEntry ->
            val route: AddFeesScreenRoute = navBackStackEntry.toRoute()
            val tripId = route.tripId
            val ridingMode = route.ridingMode
            // The close callback only pops. The NavController is still passed so the screen can
            // navigate onward by itself.
            AddFeesScreen(tripId, ridingMode, {
                navController.popBackStack()
            }, navController)
        }
        composable<EditCustomFareScreenRoute>(typeMap = typeMap) { navBackStackEntry ->
            val route: EditCustomFareScreenRoute = navBackStackEntry.toRoute()
            val fare = route.fare
            EditCustomFareScreen(
                fare,
                navController
            )
        }
        // This route and EditCustomFareScreenRoute render the same screen, and here only the fare
        // is read from the route.
        composable<EditCustomFareFragmentRouteWithFleetId>(typeMap = typeMap) { navBackStackEntry ->
            val route: EditCustomFareFragmentRouteWithFleetId = navBackStackEntry.toRoute()
            val fare = route.fare
            EditCustomFareScreen(
                fare,
                navController
            )
        }
        composable<midanix.ridemeter.HistoryListScreenRoute> { _ ->
            HistoryListScreen(navController)
        }
        composable<midanix.ridemeter.ExportCsvFragmentRoute> { _ ->
            ExportCSVScreen(navController)
        }

        TopLevelDestinationRegistry.registerTopLevelRoute(Screen.ScheduledRides::class.qualifiedName ?: Screen.ScheduledRides::class.simpleName ?: "")
        composable<Screen.ScheduledRides> {
            ScheduledTabScreen(navController)
        }

        composable<CreateScheduledRideScreenRoute> {
            CreateScheduledRideScreen(navController)
        }

        TopLevelDestinationRegistry.registerTopLevelRoute(Screen.FleetManagement::class.qualifiedName ?: Screen.FleetManagement::class.simpleName ?: "")
        composable<Screen.FleetManagement> { FleetNewUserExperienceScreen(navController) }

        // Both deep links fill the same joinCode argument. The first takes it from a query
        // parameter and the second from a path segment, and both match only ACTION_VIEW intents.
        val joinOrCreateDeepLinks = listOf(
            androidx.navigation.navDeepLink {
                uriPattern = "https://www.host.example/app/join_fleet?join_code={joinCode}"
                action = Intent.ACTION_VIEW
            },
            androidx.navigation.navDeepLink {
                uriPattern = "https://www.host.example/deep-link/fleet-join-code/{joinCode}"
                action = Intent.ACTION_VIEW
            },
        )

        composable<JoinOrCreateFleetScreenRoute>(deepLinks = joinOrCreateDeepLinks) { backStackEntry ->
            val joinCode = backStackEntry.arguments?.getString("joinCode")
            CreateFleetScreen(navController, joinCode)
        }

        composable<FleetMapScreenRoute> {
            FleetMapScreen(navController)
        }

        composable<ManageFleetScreenRoute> { ManageFleetScreen(navController) }
        
        composable<FleetSubscriptionWarningScreenRoute> {
            // This is tri-state: null means the owner check has not finished yet, and the when
            // below shows nothing until it is true or false.
            val isFleetOwner = remember { mutableStateOf<Boolean?>(null) }
            
            // Check if user is fleet owner
            LaunchedEffect(Unit) {
                // The state holder is passed to checkFleetSubscription, and its value drives the
                // branch below.
                checkFleetSubscription(isFleetOwner)
            }
            
            val currentIsFleetOwner = isFleetOwner.value
            when (currentIsFleetOwner) {
                true -> {
                    // User is fleet owner - show dialog
                    FleetSubscriptionWarningDialog(
                        onDismiss = {
                            meterViewModel.dismissFleetSubscriptionWarning()
                        },
                        navController = navController
                    )
                }
                // The pop runs inside an effect so it happens once when the false state is
                // reached, not again on every recomposition.
                false -> {
                    // User is not fleet owner - navigate away
                    LaunchedEffect(Unit) {
                        popMeterBackStack(navController)
                    }
                }
                null -> {
                    // Still loading - show nothing
                }
            }
        }


        composable<DispatchHistoryScreenRoute> { 
            DispatchHistoryScreen(navController, navController) 
        }
        
        // This route and PickingUpScreenRoute use typeMapForNav instead of typeMap to decode their
        // arguments.
        composable<IncomingDispatchScreenRoute>(typeMap = typeMapForNav) { navBackStackEntry ->
            val route: IncomingDispatchScreenRoute = navBackStackEntry.toRoute()
            IncomingDispatchScreen(
                navController,
                route.incomingDispatchId,
                {
                    // The dispatch screen is popped before the Fleet tab is opened, so it is not
                    // left underneath the tab on the back stack.
                    navController.popBackStack()
                    navController.navigateTo(Screen.FleetManagement)
                }
            )
        }

        composable<PickingUpScreenRoute>(typeMap = typeMapForNav){ navBackStackEntry ->
            val route: PickingUpScreenRoute = navBackStackEntry.toRoute()
            PickingUpScreen(navController, route.dispatchId)
        }

        TopLevelDestinationRegistry.registerTopLevelRoute(Screen.Support::class.qualifiedName ?: Screen.Support::class.simpleName ?: "")
        // The Support tab renders the settings screen.
        composable<Screen.Support> { SettingsScreen(navController) }
        composable<ComponentLibraryScreenRoute> {
            ComponentLibraryScreen(
                onBack = { navController.popBackStack() },
                navController = navController
            )
        }
        composable<midanix.ridemeter.CustomerCenterRoute> {
            // The customer center has no route arguments, and dismissing it pops back to wherever
            // it was opened from.
            com.revenuecat.purchases.ui.revenuecatui.customercenter.CustomerCenter(onDismiss = {
                navController.popBackStack()
            })
        }
        composable<midanix.ridemeter.FinancialDetailsScreenRoute> { FinancialDetailsScreen(navController) }
        composable<midanix.ridemeter.ProfileScreenRoute> { ProfileScreen(navController) }
        composable<RidingFragmentRoute>(typeMap = typeMap) { navBackStackEntry ->
            val route: RidingFragmentRoute = navBackStackEntry.toRoute()

            // Track that we're showing the riding screen (shared logic for both V1 and V2)
            LaunchedEffect(Unit) {
                // The exposure event is logged once per entry into this destination, before the V1
                // or V2 variant is chosen, so both variants are counted the same way.
                AnalyticsRepository.getInstance().track("riding_screen_refactor_exposure")
            }
            // The route flag picks the implementation. V2 needs only the riding mode, while V1
            // also needs the dispatch, the location and a view model.
            if (route.useRidingScreenV2) {
                RidingScreenV2(
                    navController,
                    route.ridingMode
                )
            } else {
                // viewModel() without an owner uses the current ViewModelStoreOwner, which inside
                // a NavHost is this back stack entry. The NavigationViewModel is created only on
                // the V1 path and lives as long as this entry does.
                val viewModel =
                    viewModel<NavigationViewModel>()
                RidingScreen(navController, viewModel, route.dispatch, route.location)
            }
        }
        // The subscription-management route reuses PaywallScreen, so the country check above
        // applies here too.
        composable<ManageSubscriptionScreenRoute> { PaywallScreen(navController) }
    }
}
