/*
 * Hosts a Compose fleet-creation screen backed by CreateFleetViewModel. Each resume fetches the
 * fleet on the IO dispatcher, and once the fleet flow emits a non-null value the view model is
 * told it has loaded. One-off view effects are collected for the view's lifetime and turned into
 * back navigation, toasts with analytics events, or fragment swaps.
 */
package midanix.ridemeter.fleet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.base_fragment.MeterBaseFragment
import midanix.ridemeter.fleet.CreateFleetViewModel.ViewEffects
import midanix.ridemeter.managesubscription.ManageSubscriptionFragment
import midanix.ridemeter.ui.theme.AppTheme
import midanix.ridemeter.utils.NavigationUtils

class CreateFleetFragment : MeterBaseFragment() {

    /**
     * The factory needs the Application, and the lambda only runs on first access, after the
     * fragment is attached.
     */
    private val viewModel by viewModels<CreateFleetViewModel> {
        CreateFleetViewModel.Factory(requireActivity().application)
    }

    override fun getToolBarTitle(): String? = null

    override fun getTagString(): String? = null

    override fun isActionBarEnabled(): Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
        ComposeView(requireContext()).apply {
            // Composition is disposed when the fragment's view lifecycle is destroyed, not on a
            // mere detach.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                AppTheme {
                    FleetScreen(viewModel)
                }
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Null emissions are ignored, and every non-null emission calls onFleetLoaded, so a
        // refetch on a later resume can trigger it again.
        viewModel.fleet.onEach {
            if (it != null) {
                viewModel.onFleetLoaded()
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.viewEffects.onEach { viewEffect ->
            when (viewEffect) {
                ViewEffects.GoBack -> {
                    requireActivity().onBackPressed()
                }
                is ViewEffects.ShowNetworkToast -> {
                    // The toast text doubles as the analytics event name.
                    FirebaseAnalytics.getInstance(requireContext()).logEvent(viewEffect.toastText, null)
                    Toast.makeText(requireContext(), viewEffect.toastText, Toast.LENGTH_SHORT).show()
                }
                is ViewEffects.NavigateToMeterProUpgradeScreen -> {
                    Toast
                        .makeText(requireContext(), R.string.upgrade_meter_pro_to_enjoy_this_feature, Toast.LENGTH_LONG)
                        .show()
                    // Opens the subscription screen in the activity's main container with true as
                    // the last argument, while the fleet map below replaces the parent's tab
                    // container with false.
                    NavigationUtils.replaceFragment(requireActivity().supportFragmentManager, R.id.activity_main_container, ManageSubscriptionFragment(), true)
                }
                ViewEffects.NavigateToFleetMapFragment -> NavigationUtils.replaceFragment(requireParentFragment().childFragmentManager, R.id.fragment_tabs_container, FleetMapFragment(), false)
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so returning to the screen refetches, and uncaught exceptions
        // from the fetch go to the shared handler.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO + ApiService.coroutineExceptionHandler) {
            viewModel.fetchFleet()
        }
        FirebaseAnalytics.getInstance(requireContext()).logEvent("create_fleet_screen", null)
    }

    companion object
}
