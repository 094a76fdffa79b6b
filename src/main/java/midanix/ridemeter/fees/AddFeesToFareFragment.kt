/*
 * Hosts a Compose screen for managing the fees on a fare, and turns the view model's one-shot
 * effects into back presses, toasts and fragment navigation. The view model is built lazily from
 * the fragment arguments: a required Fare parcelable and an optional trip id. The Compose UI and
 * the effect collector both work through that same view model instance. A screen-view analytics
 * event is logged on every resume.
 */
package midanix.ridemeter.fees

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
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import midanix.ridemeter.R
import midanix.ridemeter.base_fragment.MeterBaseFragment
import midanix.ridemeter.managesubscription.ManageSubscriptionFragment
import midanix.ridemeter.models.Fare
import midanix.ridemeter.ui.theme.AppTheme
import midanix.ridemeter.utils.NavigationUtils

class AddFeesToFareFragment : MeterBaseFragment() {
    override fun isActionBarEnabled() = false

    override fun getToolBarTitle(): String? = null

    /**
     * checkNotNull throws IllegalStateException on first access of viewModel if the fare argument
     * is absent, while a missing trip id is simply passed as null.
     */
    private val viewModel: AddFeesToFareViewModel by viewModels {
        AddFeesToFareViewModel.Factory(
            requireActivity().application,
            checkNotNull(arguments?.getParcelable<Fare>(FEE_LINE_ITEMS_BUNDLE_ARG)),
            arguments?.getString(TRIP_ID_BUNDLE_ARG),
        )
    }

    override fun getTagString(): String = "manage_fees_fragment_tag"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = ComposeView(requireContext()).apply {
        // Ties disposal of the composition to the fragment's view lifecycle, so it is torn down
        // with the view rather than on window detach.
        setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
        )
        setContent {
            AppTheme {
                FeeLineItemListScreen(viewModel = viewModel)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Collecting in the view lifecycle scope cancels collection when the view is destroyed, so
        // no toast or navigation runs against a dead view.
        viewModel.viewEffects.onEach { viewEffect ->
            when {
                // Object effects are matched by equality, while the data-carrying effect uses an
                // is check so the smart cast exposes feeLineItem.
                viewEffect == AddFeesToFareViewModel.ViewEffects.GoBack -> requireActivity().onBackPressed()
                viewEffect == AddFeesToFareViewModel.ViewEffects.ShowNetworkToast ->
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.network_error),
                        Toast.LENGTH_SHORT,
                    ).show()
                viewEffect is AddFeesToFareViewModel.ViewEffects.NavigateToAddFeeLineItemScreen ->
                    NavigationUtils.replaceFragment(
                        requireActivity().supportFragmentManager,
                        R.id.activity_main_container,
                        AddFeeLineItemFragment().apply {
                            arguments = Bundle().apply {
                                // This key string must match the one AddFeeLineItemFragment reads
                                // its argument with.
                                putParcelable("fee_line_item_bundle_arg", viewEffect.feeLineItem)
                            }
                        },
                        addToBackStack = true,
                    )
                // The toast explains the redirect, and adding to the back stack lets Back return
                // to this screen.
                viewEffect == AddFeesToFareViewModel.ViewEffects.ShowManageSubscriptionScreen -> {
                    Toast.makeText(
                        requireContext(),
                        R.string.upgrade_meter_pro_to_enjoy_this_feature,
                        Toast.LENGTH_LONG,
                    ).show()
                    NavigationUtils.replaceFragment(
                        requireActivity().supportFragmentManager,
                        R.id.activity_main_container,
                        ManageSubscriptionFragment(),
                        addToBackStack = true,
                    )
                }
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    override fun onResume() {
        super.onResume()
        // Because this runs in onResume, the event fires again each time the screen returns to the
        // foreground.
        FirebaseAnalytics.getInstance(requireContext()).logEvent(SCREEN_MANAGE_FEES, null)
    }

    companion object {
        private const val SCREEN_MANAGE_FEES = "manage_fees_screen"
        private const val FEE_LINE_ITEMS_BUNDLE_ARG = "fee_line_items_bundle_arg"
        private const val TRIP_ID_BUNDLE_ARG = "trip_id_bundle_arg"
    }
}
