/*
 * Hosts the profile screen as Compose content inside a fragment, building its view model through a
 * factory given the application. The view model goes to ProfileScreen, while one-off effects it
 * emits on viewEffects are collected here and turned into back navigation, toasts with analytics
 * events, or view intents. Each resume queries purchases on the host activity, logs a screen event
 * and asks the view model to refresh.
 */
package midanix.ridemeter.profile

import android.content.Intent
import android.net.Uri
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
import midanix.ridemeter.MainActivity
import midanix.ridemeter.base_fragment.MeterBaseFragment
import midanix.ridemeter.profile.ProfileViewModel.ViewEffects
import midanix.ridemeter.ui.theme.AppTheme

class ProfileFragment : MeterBaseFragment() {

    private val viewModel: ProfileViewModel by viewModels {
        ProfileViewModel.Factory(requireActivity().application)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        return ComposeView(context).apply {
            // Ties disposal to the view tree's lifecycle, so the composition ends with the
            // fragment's view, which can be destroyed while the fragment itself stays on the back
            // stack.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                AppTheme {
                    ProfileScreen(viewModel)
                }
            }
        }
    }

    override fun getTagString(): String? = null
    override fun getToolBarTitle(): String? = null
    override fun isActionBarEnabled(): Boolean = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Collecting in the view lifecycle scope stops the collector when the view is destroyed,
        // so a recreated view starts a single new collector rather than adding one.
        viewModel.viewEffects.onEach { effect ->
            when (effect) {
                // Going through the dispatcher lets any registered back callbacks run first, as a
                // system back press would.
                ViewEffects.GoBack -> requireActivity().onBackPressedDispatcher.onBackPressed()
                is ViewEffects.ShowNetworkToast -> {
                    // The toast text doubles as the analytics event name.
                    FirebaseAnalytics.getInstance(requireContext()).logEvent(effect.toastText, null)
                    Toast.makeText(requireContext(), effect.toastText, Toast.LENGTH_SHORT).show()
                }
                ViewEffects.LaunchLearnMoreScreen -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("http://www.app-vendor.example/pro")
                    startActivity(intent)
                }
                is ViewEffects.LaunchUrl -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(effect.url)
                    startActivity(intent)
                }
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    override fun onResume() {
        super.onResume()
        (requireActivity() as MainActivity).queryPurchases()
        FirebaseAnalytics.getInstance(requireContext()).logEvent("profile_screen", null)
        viewModel.refresh()
    }
}
