package midanix.ridemeter.fleet.incoming_dispatch

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.location.LocationServices
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import midanix.ridemeter.R
import midanix.ridemeter.base_fragment.MeterBaseFragment
import midanix.ridemeter.dispatch.IncomingDispatchViewModel
import midanix.ridemeter.dispatch.IncomingDispatchViewModel.ViewEffects
import midanix.ridemeter.managesubscription.ManageSubscriptionFragment
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.ui.theme.AppTheme
import midanix.ridemeter.utils.NavigationUtils

/**
 * Shows one dispatch (the "dispatch" argument) in IncomingDispatchScreen, as opened from the
 * dispatch history list.
 */
class IncomingDispatchFragment : MeterBaseFragment() {

  private val viewModel: IncomingDispatchViewModel by viewModels {
    IncomingDispatchViewModel.Factory(requireActivity().application, checkNotNull(arguments?.getParcelable<Dispatch>("dispatch")))
  }

  override fun getTagString(): String = "IncomingDispatchFragment"

  override fun getToolBarTitle(): String? = null

  override fun isActionBarEnabled(): Boolean = false

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
    ComposeView(requireContext()).apply {
      setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
      setContent {
        AppTheme {
          IncomingDispatchScreen(viewModel)
        }
      }
    }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    viewModel.viewEffects.onEach {
      when (it) {
        is ViewEffects.ShowNetworkToast -> Toast.makeText(requireContext(), it.toastText, Toast.LENGTH_SHORT).show()
        ViewEffects.NavigateToMeterProScreen -> NavigationUtils.replaceFragment(
          requireActivity().supportFragmentManager,
          R.id.activity_main_container,
          ManageSubscriptionFragment(),
          true,
        )
        ViewEffects.BackPressed -> requireActivity().onBackPressed()
        is ViewEffects.LaunchNavigation -> Unit
      }
    }.launchIn(viewLifecycleOwner.lifecycleScope)
  }

  @SuppressLint("MissingPermission")
  override fun onResume() {
    super.onResume()
    FirebaseAnalytics.getInstance(requireContext()).logEvent("incoming_dispatch_screen", null)
    if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      LocationServices.getFusedLocationProviderClient(requireContext()).lastLocation
        .addOnSuccessListener { viewModel.onLocationResult(it) }
    }
  }
}
