/*
 * Hosts a Compose dispatch history screen inside a fragment and turns the view model's one-off
 * effects into Android actions. A single fragment-scoped view model drives the composable and
 * emits viewEffects, which the fragment collects for as long as its view exists. An effect either
 * logs and shows a toast, opens the incoming dispatch fragment for the chosen dispatch, or goes
 * back.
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
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import midanix.ridemeter.R
import midanix.ridemeter.base_fragment.MeterBaseFragment
import midanix.ridemeter.fleet.incoming_dispatch.IncomingDispatchFragment
import midanix.ridemeter.ui.theme.AppTheme
import midanix.ridemeter.utils.NavigationUtils

class DispatchHistoryFragment : MeterBaseFragment() {

    /**
     * The factory runs lazily on first access, so requireActivity() is only reached once the
     * fragment is attached.
     */
    private val viewModel: DispatchHistoryViewModel by viewModels {
        DispatchHistoryViewModel.Factory(requireActivity().application)
    }

    override fun isActionBarEnabled(): Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            // The composition is disposed with the fragment's view rather than the fragment, so it
            // is rebuilt when the view is recreated after returning from the back stack.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                AppTheme {
                    DispatchHistoryScreen(viewModel = viewModel)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Collecting in the view lifecycle scope cancels collection when the view is destroyed and
        // restarts it with each new view, so old views never receive effects.
        viewModel.viewEffects
            .onEach {
                when (it) {
                    is DispatchHistoryViewModel.ViewEffects.ShowNetworkToast -> {
                        // The toast text is also used as the analytics event name.
                        FirebaseAnalytics.getInstance(requireContext()).logEvent(it.toastText, null)
                        Toast.makeText(requireContext(), it.toastText, Toast.LENGTH_SHORT).show()
                    }
                    is DispatchHistoryViewModel.ViewEffects.NavigateToDispatchDetailScreen -> {
                        val dispatchIncomingFragment = IncomingDispatchFragment()
                        dispatchIncomingFragment.arguments = Bundle()
                            .apply {
                                // Only the inner dispatch of the effect's item is passed, stored
                                // under the key "dispatch".
                                putParcelable("dispatch", it.dispatch.dispatch)
                            }
                        NavigationUtils.replaceFragment(
                            requireActivity().supportFragmentManager,
                            R.id.activity_main_container,
                            dispatchIncomingFragment,
                            true
                        )
                    }

                    DispatchHistoryViewModel.ViewEffects.GoBack -> {
                        requireActivity().onBackPressed()
                    }
                }
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so returning from the detail screen logs another view.
        FirebaseAnalytics.getInstance(requireContext()).logEvent("dispatch_history_screen", null)
    }

    override fun getToolBarTitle(): String? = null

    override fun getTagString(): String? = null
}
