/*
 * Shows a Compose subscription-management screen driven by ManageSubscriptionViewModel and carries
 * out the one-shot effects that view model emits. Effects are collected while the fragment's view
 * exists and become back navigation, a billing flow started on the host MainActivity, or a browser
 * intent. Every resume asks the host activity to re-query purchases and logs a screen event, so
 * the host must be a MainActivity.
 */
package midanix.ridemeter.managesubscription

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import midanix.ridemeter.MainActivity
import midanix.ridemeter.base_fragment.MeterBaseFragment
import midanix.ridemeter.ui.theme.AppTheme

internal class ManageSubscriptionFragment: MeterBaseFragment() {

    /**
     * The factory calls requireActivity(), so this lazy delegate must first be read only after the
     * fragment is attached.
     */
    private val viewModel by viewModels<ManageSubscriptionViewModel> {
        ManageSubscriptionViewModel.Factory(requireActivity().application)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            // Ties disposal of the composition to the fragment's view lifecycle rather than window
            // detachment, so the screen is torn down together with its view.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                AppTheme {
                    ManageSubscriptionScreen(viewModel)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Collecting in the view lifecycle scope cancels this collector when the view is destroyed
        // and starts a new one for each recreated view.
        viewModel.viewEffects
            .onEach {

                when (it) {
                    ManageSubscriptionViewModel.ViewEffects.GoBack -> {
                        // Going through the dispatcher lets any registered back callbacks run,
                        // just as a system back press would.
                        requireActivity().onBackPressedDispatcher.onBackPressed()
                    }

                    is ManageSubscriptionViewModel.ViewEffects.LaunchBilling -> {
                        (requireActivity() as MainActivity).launchBillingFlow(
                            productDetails = it.productDetails,
                            offerIndex = it.subscriptionIndex
                        )
                    }

                    ManageSubscriptionViewModel.ViewEffects.LaunchLearnMoreScreen -> {
                        val browserIntent = Intent(Intent.ACTION_VIEW)
                        browserIntent.data = Uri.parse("http://www.vendor.example/pro")
                        try {
                            startActivity(browserIntent)
                        } catch (e: ActivityNotFoundException) {
                            FirebaseAnalytics.getInstance(requireContext())
                                .logEvent("activity_not_found_exception", null)
                        }
                    }
                }
            }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    override fun onResume() {
        super.onResume()
        (requireActivity() as MainActivity).queryPurchases()
        FirebaseAnalytics.getInstance(requireContext())
            .logEvent("manage_subscription_screen", null)
    }

    override fun getToolBarTitle(): String? {
        return null
    }

    override fun getTagString(): String? {
        return null
    }

    override fun isActionBarEnabled(): Boolean {
        return false
    }
}
