/*
 * Hosts the fleet management screen, drawn in Compose, inside a fragment, and carries out the
 * one-shot effects its view model emits. One view model instance serves both the Compose content
 * and the effect collector in onViewCreated, which turns each effect into back navigation, a toast
 * with an analytics event, a share sheet for the join code, or opening the pricing page. onResume
 * logs a screen-view event.
 */
package midanix.ridemeter.fleet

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
import midanix.ridemeter.R
import midanix.ridemeter.base_fragment.MeterBaseFragment
import midanix.ridemeter.ui.theme.AppTheme

class ManageFleetFragment : MeterBaseFragment() {

  /**
   * The delegate is lazy, so requireActivity runs on first access in onCreateView, when the
   * fragment is already attached.
   */
  private val viewModel: ManageFleetViewModel by viewModels {
    ManageFleetViewModel.Factory(requireActivity().application)
  }

  override fun getTagString(): String? = null

  override fun getToolBarTitle(): String? = null

  override fun isActionBarEnabled(): Boolean = false

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    return ComposeView(requireContext()).apply {
      // Ties disposal of the composition to the view tree's lifecycle, so it ends with the
      // fragment's view rather than the fragment.
      setViewCompositionStrategy(
        ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
      )
      setContent {
        AppTheme(false) {
          ManageFleetScreen(viewModel)
        }
      }
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Collecting in the view lifecycle scope stops when the view is destroyed, so these handlers
    // do not run after the view is gone.
    viewModel.viewEffects
        .onEach {
          when (it) {
            ManageFleetViewModel.ViewEffects.GoBack -> requireActivity().onBackPressed()
            is ManageFleetViewModel.ViewEffects.ShowNetworkToast -> {
              // The toast text itself is used as the analytics event name.
              FirebaseAnalytics.getInstance(requireContext())
                  .logEvent(it.toastText, null)
              Toast.makeText(requireContext(), it.toastText, Toast.LENGTH_SHORT).show()
            }
            is ManageFleetViewModel.ViewEffects.ShareJoinCode -> {
              val intent = Intent(Intent.ACTION_SEND)
              intent.type = "text/plain"
              intent.putExtra(
                  Intent.EXTRA_TEXT,
                  getString(R.string.join_fleet_text, it.fleet.join_code)
              )
              startActivity(intent)
            }
            ManageFleetViewModel.ViewEffects.NavigateToFleetHomeScreen -> {
              requireActivity().onBackPressed()
            }
            ManageFleetViewModel.ViewEffects.LaunchPricingLink -> {
              val url = "https://www.fare-app.example/pricing"
              val i = Intent(Intent.ACTION_VIEW)
              i.data = Uri.parse(url)
              // NEW_TASK lets the browser open in its own task.
              i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
              requireActivity().startActivity(i)
            }
          }
        }
        .launchIn(viewLifecycleOwner.lifecycleScope)
  }

  override fun onResume() {
    super.onResume()
    FirebaseAnalytics.getInstance(requireContext())
        .logEvent("manage_fleet_screen", null)
  }
}
