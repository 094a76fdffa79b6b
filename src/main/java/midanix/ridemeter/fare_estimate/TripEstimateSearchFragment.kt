/*
 * Hosts a Compose trip-estimate screen inside a fragment and builds its view model from a fare and
 * a location that must be in the fragment arguments. The fragment turns one-shot effects from that
 * view model into navigation, toasts or a back press. The view model is created lazily on first
 * access, which happens when the composable is set up in onCreateView. Effects are collected from
 * onViewCreated for the lifetime of the view only. An activity-scoped coordinator view model
 * handles navigation to sign-in.
 */
package midanix.ridemeter.fare_estimate

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import midanix.ridemeter.CoordinatorViewModel
import midanix.ridemeter.R
import midanix.ridemeter.base_fragment.MeterBaseFragment
import midanix.ridemeter.custom_fare.FareRepository
import midanix.ridemeter.models.Fare
import midanix.ridemeter.trip_estimate.TripEstimateFragment
import midanix.ridemeter.ui.theme.AppTheme
import midanix.ridemeter.utils.NavigationUtils

class TripEstimateSearchFragment: MeterBaseFragment() {

    /**
     * Built lazily on first use. checkNotNull throws IllegalStateException if either argument is
     * missing, so callers must put both FARE_KEY and LOCATION_KEY in the arguments before the
     * screen is first composed.
     */
    private val viewModel: TripEstimateSearchViewModel by viewModels {
        val fare = checkNotNull(arguments?.getParcelable<Fare>(FARE_KEY))
        val location = checkNotNull(arguments?.getParcelable<Location>(LOCATION_KEY))
        TripEstimateSearchViewModel.Factory(
            requireActivity().application,
            FareRepository.getInstance(requireActivity().application),
            fare,
            location
        )
    }

    /**
     * Obtained from the host activity's store, so this instance is shared with anything else in
     * that activity that requests it.
     */
    private val coordinatorViewModel: CoordinatorViewModel by activityViewModels {
        CoordinatorViewModel.Factory(requireActivity().application)
    }

    companion object {
        /**
         * Bundle keys under which callers pass the Parcelable fare and starting location.
         */
        const val FARE_KEY = "trip_estimate_search_fare_argument"
        const val LOCATION_KEY = "trip_estimate_search_fare_location"
    }

    override fun isActionBarEnabled(): Boolean = false

    override fun getTagString(): String? = null

    override fun getToolBarTitle(): String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            // Ties disposal of the composition to the view tree's lifecycle, so the composition
            // lives only as long as the fragment's view, not the fragment itself.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                AppTheme {
                    TripEstimateScreen(viewModel = viewModel)
                }
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Launched in the view lifecycle scope, so collection is cancelled when the view is
        // destroyed and starts again when a new view is created.
        viewModel.viewEffects.onEach { effect ->
            when (effect) {
                is TripEstimateSearchViewModel.ViewEffects.ShowTripEstimateScreen -> {
                    val fragment = TripEstimateFragment().apply {
                        arguments = Bundle().apply {
                            // These are literal keys rather than constants, so the receiving
                            // fragment has to read exactly these strings.
                            putParcelable("estimated_trip", effect.trip)
                            putParcelable("route_arg", effect.route)
                            putParcelable("destination", effect.place)
                        }
                    }
                    NavigationUtils.replaceFragment(
                        requireActivity().supportFragmentManager,
                        R.id.activity_main_container,
                        fragment,
                        true
                    )
                }
                is TripEstimateSearchViewModel.ViewEffects.ShowDestinationQrCode -> {
                    val fragment = TripRequestQrCodeFragment().apply {
                        arguments = Bundle().apply {
                            // The QR code URL is passed on as a plain string under this key.
                            putString("trip_request_qr_code_url", effect.qrCodeUrl)
                        }
                    }
                    NavigationUtils.replaceFragment(
                        requireActivity().supportFragmentManager,
                        R.id.activity_main_container,
                        fragment,
                        true
                    )
                }
                TripEstimateSearchViewModel.ViewEffects.ShowNetworkToast -> {
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.network_error),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                TripEstimateSearchViewModel.ViewEffects.NavigateToSignInScreen -> {
                    // The toast explains why sign-in is needed. The flag tells the coordinator to
                    // come back after sign-in.
                    Toast.makeText(requireContext(), R.string.sign_in_to_use_qr_code, Toast.LENGTH_SHORT).show()
                    coordinatorViewModel.navigateToSignInScreen(navigateBackAfterSignIn = true)
                }
                TripEstimateSearchViewModel.ViewEffects.GoBack -> {
                    // Delegates to the activity's back handling, so it behaves like a user
                    // pressing back.
                    requireActivity().onBackPressed()
                }
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including a return from a screen pushed above this one, so one
        // visit can log several events; null sends no event parameters.
        FirebaseAnalytics.getInstance(requireContext()).logEvent("trip_estimate_search", null)
    }
}
