/*
 * Shows the trip options and receipt screen as a Compose view and turns the view model's one-off
 * effects into toasts, navigation, payment launches and ads. The view model is built lazily from a
 * Trip and a boolean read from the fragment arguments. onViewCreated collects two flows on the
 * view lifecycle scope. The ad flag asks the view model to show an ad dialog. The effects flow's
 * branches call into MainActivity, the shared coordinator view model or the fragment manager.
 * onResume logs a screen event and asks for a cost refresh, and back presses are handed to the
 * view model.
 */
package midanix.ridemeter.receipt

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
import midanix.ridemeter.MainActivity
import midanix.ridemeter.R
import midanix.ridemeter.ads.AdsRepository
import midanix.ridemeter.base_fragment.BackPressed
import midanix.ridemeter.base_fragment.MeterBaseFragment
import midanix.ridemeter.fees.AddFeesToFareFragment
import midanix.ridemeter.managesubscription.ManageSubscriptionFragment
import midanix.ridemeter.models.Trip
import midanix.ridemeter.receipt.SendReceiptViewModel.ViewEffects
import midanix.ridemeter.ui.theme.AppTheme
import midanix.ridemeter.utils.NavigationUtils

class SendReceiptFragment : MeterBaseFragment(), BackPressed {
    /**
     * The factory runs only on the first access to viewModel, so the arguments must be set by
     * then. The Trip check fails if the bundle or the trip is missing. getBoolean returns false
     * for a missing key, so the boolean check fails only when the whole arguments bundle is null.
     */
    internal val viewModel: SendReceiptViewModel by viewModels {
        SendReceiptViewModel.Factory(
            trip = requireNotNull(arguments?.getParcelable<Trip>("bundle_receipt_screen_trip")),
            shouldNavigateToTabsAfterClose =
                requireNotNull(
                    arguments?.getBoolean("bundle_receipt_screen_should_navigate_to_tabs_after_close"),
                ),
            application = requireActivity().application,
        )
    }

    /**
     * This view model is scoped to the activity, so it is shared with other fragments of that
     * activity; here it is used only to navigate to the sign-in and profile screens.
     */
    private val coordinatorViewModel: CoordinatorViewModel by activityViewModels {
        CoordinatorViewModel.Factory(requireActivity().application)
    }

    /**
     * Left empty, so a request to clear the back stack does nothing on this screen.
     */
    override fun clearBackStack() {
    }

    override fun getToolBarTitle(): String? {
        return null
    }

    override fun getTagString(): String {
        return "send_receipt_fragment_tag"
    }

    override fun isActionBarEnabled(): Boolean {
        return false
    }

    override fun hasFragmentsInBackStack(): Boolean {
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val rootView =
            ComposeView(requireContext()).apply {
                // The composition is tied to the view tree lifecycle, not the fragment's. It is
                // disposed when the view is destroyed, even while the fragment itself stays on the
                // back stack.
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                setContent {
                    AppTheme {
                        // The screen receives the same view model instance whose effects are
                        // collected below, so UI events and their effects go through one object.
                        TripOptionsScreen(viewModel = viewModel)
                    }
                }
            }
        return rootView
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Collecting on the view lifecycle scope stops the collection when the view is destroyed.
        // Without it, returning from the back stack would add a second collector for each new
        // view.
        viewModel.shouldShowAd.onEach { shouldShowAd ->
            if (shouldShowAd) {
                viewModel.showAdsDialog()
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // Each effect is handled once on the main thread; the branches depend on the host activity
        // being a MainActivity.
        viewModel.viewEffects.onEach { effects ->
            when (effects) {
                is ViewEffects.CloseFlow -> {
                    (activity as MainActivity).showTabsFragment()
                }
                is ViewEffects.NavigateToUpgradeToProScreen -> {
                    Toast.makeText(requireContext(), R.string.upgrade_meter_pro_to_enjoy_this_feature, Toast.LENGTH_LONG).show()
                    NavigationUtils.replaceFragment(
                        requireActivity().supportFragmentManager,
                        R.id.activity_main_container,
                        ManageSubscriptionFragment(),
                        true,
                    )
                }
                ViewEffects.ReceiptNotLoadedToast -> {
                    Toast.makeText(requireContext(), R.string.receipt_not_loaded_yet, Toast.LENGTH_SHORT).show()
                }

                is ViewEffects.ShowToast -> {
                    // The toast text is also used as the analytics event name, so the logged name
                    // is whatever string the view model sends.
                    FirebaseAnalytics.getInstance(requireContext()).logEvent(effects.toastText, null)
                    Toast.makeText(requireContext(), effects.toastText, Toast.LENGTH_SHORT).show()
                }
                is ViewEffects.GoBack -> {
                    // This goes through the activity's dispatcher instead of popping directly, so
                    // any registered back callbacks still run.
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                }
                is ViewEffects.LaunchPayPalHere -> {
                    (requireActivity() as MainActivity).startTransaction(effects.totalCost, shouldStartSquare = false)
                }
                is ViewEffects.LaunchSquare -> {
                    (requireActivity() as MainActivity).startTransaction(effects.totalCost, shouldStartSquare = true)
                }
                // Handled the same way as NavigateToUpgradeToProScreen: a long toast, then the
                // subscription screen replaces the main container.
                ViewEffects.LaunchUpgradeMeterProScreen -> {
                    Toast.makeText(requireContext(), R.string.upgrade_meter_pro_to_enjoy_this_feature, Toast.LENGTH_LONG).show()
                    NavigationUtils.replaceFragment(
                        requireActivity().supportFragmentManager,
                        R.id.activity_main_container,
                        ManageSubscriptionFragment(),
                        true,
                    )
                }
                // This effect needs no action from the fragment.
                ViewEffects.Show -> {}
                is ViewEffects.SignInScreen -> {
                    Toast.makeText(requireContext(), effects.toastStringRes, Toast.LENGTH_SHORT).show()
                    coordinatorViewModel.navigateToSignInScreen(true)
                }
                ViewEffects.NavigateToProfileScreen -> {
                    coordinatorViewModel.navigateToProfileScreen()
                }
                is ViewEffects.NavigateToAddFeeScreen -> {
                    val addFeesToFareFragment = AddFeesToFareFragment()
                    val args = Bundle()
                    // The fee screen receives the fare info and the trip id only through these
                    // argument keys.
                    args.putParcelable("fee_line_items_bundle_arg", effects.fareInfo)
                    args.putString("trip_id_bundle_arg", effects.tripId)
                    addFeesToFareFragment.arguments = args
                    NavigationUtils.replaceFragment(
                        requireActivity().supportFragmentManager,
                        R.id.activity_main_container,
                        addFeesToFareFragment,
                        true,
                    )
                }
                ViewEffects.ShowAd -> {
                    // Whether an ad is actually shown is decided by the repository; it needs the
                    // activity to display one.
                    AdsRepository.getInstance(requireActivity().application).maybeShowAd(requireActivity())
                }
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, including when the user comes back from screens opened above,
        // so the view model can re-check the cost each time.
        FirebaseAnalytics.getInstance(requireContext()).logEvent("send_receipt_screen", null)
        viewModel.maybeRefreshCost()
    }

    override fun onBackPressed() {
        // Back is not handled here; the view model decides what a back press does.
        viewModel.onBackPressed()
    }
}
