/*
 * Hosts the Compose screen for a fee line item, backed by a view model built from an optional
 * FeeLineItem in the arguments. The screen reads and changes state through the view model.
 * One-shot view effects flow back from the view model to the fragment, which navigates back or
 * shows a network error toast. An analytics event is logged on each resume.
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
import midanix.ridemeter.models.FeeLineItem
import midanix.ridemeter.ui.theme.AppTheme

class AddFeeLineItemFragment : MeterBaseFragment() {
    override fun isActionBarEnabled() = false

    override fun getTagString() = "add_fee_fragment_tag"

    override fun getToolBarTitle(): String? = null

    /**
     * The factory lambda runs only when the view model is first created, so the argument is read
     * then; a missing argument passes null. The instance outlives configuration changes because
     * the fragment's viewModels store owns it.
     */
    val viewModel: AddFeeLineItemViewModel by viewModels {
        AddFeeLineItemViewModel.Factory(
            requireActivity().application,
            arguments?.getParcelable<FeeLineItem>("fee_line_item_bundle_arg"),
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View =
        ComposeView(requireContext()).apply {
            // Disposing with the view tree lifecycle keeps the composition from outliving the
            // fragment's view while the view model lives on.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)

            setContent {
                AppTheme {
                    AddFeeLineItemScreen(viewModel)
                }
            }
        }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Collected in the view lifecycle scope, so collection stops when the view is destroyed
        // and starts again when it is recreated.
        viewModel.viewEffects.onEach { event ->
            when (event) {
                // Routes through the activity's back handling, so leaving this screen behaves the
                // same as pressing system back.
                AddFeeLineItemViewModel.ViewEffects.GoBack -> requireActivity().onBackPressed()
                AddFeeLineItemViewModel.ViewEffects.ShowNetworkToast -> {
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.network_error),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so returning to this screen logs the event again.
        FirebaseAnalytics.getInstance(requireContext()).logEvent("add_fees_screen", null)
    }

    companion object
}
