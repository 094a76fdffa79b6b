/*
 * Shows the fee list screen as a Compose view inside a fragment and turns one-off effects from the
 * view model into navigation. The composable screen and the effect collector share one
 * fragment-scoped view model. Effects are collected only while the fragment's view exists. The
 * GoBack effect triggers the activity's back action. The add-fee effect opens
 * AddFeeLineItemFragment with the item passed in its arguments.
 */
package midanix.ridemeter.fees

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
import midanix.ridemeter.R
import midanix.ridemeter.base_fragment.MeterBaseFragment
import midanix.ridemeter.ui.theme.AppTheme
import midanix.ridemeter.utils.NavigationUtils

class ManageFeesFragment : MeterBaseFragment() {
  /**
   * Created lazily on first access; the factory calls requireActivity, so the first access must
   * happen after the fragment is attached.
   */
  private val viewModel: ManageFeesViewModel by viewModels {
    ManageFeesViewModel.Factory(
        (requireActivity().application)
    )
  }

  override fun getTagString() = "manage_fees_fragment_tag"
  override fun getToolBarTitle(): String? = null
  override fun isActionBarEnabled() = false

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    return ComposeView(requireContext()).apply {
      // Ties disposal of the composition to the fragment's view lifecycle rather than the window,
      // since the fragment can outlive its view.
      setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
      setContent {
        AppTheme {
          FeeLineItemListScreen(viewModel = viewModel)
        }
      }
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // React to one-off effects emitted by the view model while the view is alive
    viewModel.viewEffects.onEach {
      when (it) {
        ManageFeesViewModel.ViewEffects.GoBack -> requireActivity().onBackPressed()
        is ManageFeesViewModel.ViewEffects.NavigateToAddFeeLineItemScreen -> {
          val fragment = AddFeeLineItemFragment()
          val bundle = Bundle()
          bundle.putParcelable("fee_line_item_bundle_arg", it.feeLineItem)
          fragment.arguments = bundle
          NavigationUtils.replaceFragment(
              requireActivity().supportFragmentManager,
              R.id.activity_main_container,
              fragment,
              true
          )
        }
      }
    }
        .launchIn(viewLifecycleOwner.lifecycleScope)
  }

  override fun onResume() {
    super.onResume()
    // Runs on every resume, so returning to this screen logs the event again.
    FirebaseAnalytics.getInstance(requireContext()).logEvent("manage_fees_screen", null)
  }
}
