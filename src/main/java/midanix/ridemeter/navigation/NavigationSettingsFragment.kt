/*
 * Shows the navigation settings screen as Compose content inside a fragment and reacts to one-off
 * effects from a fee view model. onCreateView renders NavigationSettingsScreen with the
 * DataStoreRepository instance, then onViewCreated subscribes to the view model's effects, either
 * going back or showing a network error toast.
 */
package midanix.ridemeter.navigation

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
import midanix.ridemeter.fees.AddFeeLineItemViewModel
import midanix.ridemeter.models.FeeLineItem
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.ui.theme.AppTheme

class NavigationSettingsFragment : MeterBaseFragment() {
  /**
   * Created lazily on first access in onViewCreated; if arguments are absent or lack the key, the
   * factory gets a null fee line item.
   */
  private val viewModel: AddFeeLineItemViewModel by viewModels {
    AddFeeLineItemViewModel.Factory(
        requireActivity().application,
        arguments?.getParcelable<FeeLineItem>("fee_line_item_bundle_arg")
    )
  }

  override fun getToolBarTitle(): String = getString(R.string.navigation_settings)
  override fun getTagString(): String = "navigation_settings_fragment_tag"
  override fun isDisplayHomeAsUpEnabled(): Boolean = true
  override fun isActionBarEnabled(): Boolean = true

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View {
    return ComposeView(requireContext()).apply {
      // Ties disposal of the composition to the fragment's view lifecycle, so it is released when
      // the view is destroyed and rebuilt on the next onCreateView.
      setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
      setContent {
        AppTheme {
          NavigationSettingsScreen(
              DataStoreRepository.getInstance(requireActivity().application)
          )
        }
      }
    }
  }

  override fun onViewCreated(
      view: View,
      savedInstanceState: Bundle?
  ) {
    super.onViewCreated(view, savedInstanceState)
    // Collected in the view lifecycle scope, so the subscription ends with the view; effects other
    // than these two are ignored.
    viewModel.viewEffects.onEach { viewEffect ->
      if (viewEffect == AddFeeLineItemViewModel.ViewEffects.GoBack) {
        requireActivity().onBackPressed()
      } else if (viewEffect == AddFeeLineItemViewModel.ViewEffects.ShowNetworkToast) {
        Toast.makeText(requireContext(), getString(R.string.network_error), Toast.LENGTH_SHORT)
            .show()
      }
    }.launchIn(viewLifecycleOwner.lifecycleScope)
  }

  override fun onResume() {
    super.onResume()
    // Runs on every resume, so returning to this screen logs the event again.
    FirebaseAnalytics.getInstance(requireContext())
        .logEvent("navigation_settings_screen", null)
  }

  companion object
}
