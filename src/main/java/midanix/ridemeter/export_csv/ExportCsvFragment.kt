/*
 * Shows the ride history as CSV text and lets Meter Pro users share it as a file. When the view is
 * created, it asks the view model to load trips and collects three of its flows: the CSV text
 * fills the text field, each trip list goes back to the view model, and view effects either share
 * a file or go to the subscription screen. A menu provider is added in onResume and removed in
 * onPause, so the share action exists only while the fragment is resumed.
 */
package midanix.ridemeter.export_csv

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.core.view.MenuProvider
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope

import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import midanix.ridemeter.R
import midanix.ridemeter.base_fragment.MeterBaseFragment
import midanix.ridemeter.databinding.FragmentExportCsvBinding
import midanix.ridemeter.export_csv.ExportCsvViewModel.ViewEffects
import midanix.ridemeter.managesubscription.ManageSubscriptionFragment
import midanix.ridemeter.pro.InAppPurchaseUtil
import midanix.ridemeter.utils.NavigationUtils

class ExportCsvFragment : MeterBaseFragment() {

    /**
     * Built through the factory with the application, and scoped to this fragment by viewModels.
     */
    private val viewModel: ExportCsvViewModel by viewModels {
        ExportCsvViewModel.Factory(requireActivity().application)
    }

    private var _binding: FragmentExportCsvBinding? = null

    /**
     * Throws if read before onCreateView has set the backing field.
     */
    private val binding get() = _binding!!

    override fun getToolBarTitle(): String = "history.csv"

    override fun getTagString(): String = "ExportCsvFragment"

    /**
     * Assigned afresh in setUpMenu on every resume. onPause relies on it being set, which holds
     * because onResume always runs before onPause.
     */
    private lateinit var menuProvider: MenuProvider

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentExportCsvBinding.inflate(inflater, container, false)
        val root: View = binding.root
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Called on every view creation, so returning from the back stack reloads the trips.
        viewModel.loadTrips()

        // Collected in the view lifecycle scope, so collection stops when the view is destroyed.
        viewModel.csvString.onEach {
            binding.fragmentExportCsvText.setText(it)
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.trips.onEach { trips ->
            viewModel.onTripListReady(requireContext(), trips)
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.viewEffects.onEach { effect ->
            if (effect is ViewEffects.ShareCSVFile) {
                // The authority must match a FileProvider declared in the manifest. getUriForFile
                // throws if the file lies outside that provider's configured paths.
                val uri = FileProvider.getUriForFile(requireContext(), "midanix.ridemeter.fileprovider", effect.file)
                val shareIntent = Intent().apply {
                    // These flags let the app picked in the chooser open the content URI.
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                    putExtra(Intent.EXTRA_STREAM, uri)
                }
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_rides_csv)))
            } else if (effect is ViewEffects.NavigateToMeterProUpgradeScreen) {
                Toast.makeText(requireContext(), R.string.upgrade_meter_pro_to_enjoy_this_feature, Toast.LENGTH_LONG).show()
                NavigationUtils.replaceFragment(requireActivity().supportFragmentManager, R.id.activity_main_container, ManageSubscriptionFragment(),true)
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    override fun onResume() {
        super.onResume()
        // A new provider is added on each resume and removed in onPause, so the share item is not
        // added twice.
        setUpMenu()
        FirebaseAnalytics.getInstance(requireContext()).logEvent("export_csv_screen", null)
    }

    override fun onPause() {
        super.onPause()
        requireActivity().removeMenuProvider(menuProvider)
    }

    private fun setUpMenu() {
        menuProvider = object : MenuProvider{
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.fragment_export_csv_menu, menu)
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return onMenuItemSelectedImplementation(menuItem)
            }

            override fun onPrepareMenu(menu: Menu) { }
        }
        requireActivity().addMenuProvider(menuProvider)
    }

    fun onMenuItemSelectedImplementation(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.fragment_share_history_csv -> {
                // Only Meter Pro users may share the file; others are sent to the upgrade screen
                if (InAppPurchaseUtil.getInstance().isMeterProEnabled.value == true) {
                    viewModel.onFileShareRequested(requireContext())
                } else {
                    // A null isMeterProEnabled value fails the == true check, so unknown status
                    // takes the upgrade path.
                    viewModel.onExportHistoryClickedWithNoMeterPro()
                }
                // True marks the share item as handled. Any other id returns false so other menu
                // handlers can process it.
                true
            }
            else -> false
        }
    }

    /**
     * Shows the toolbar up arrow for this screen.
     */
    override fun isDisplayHomeAsUpEnabled(): Boolean = true
}
