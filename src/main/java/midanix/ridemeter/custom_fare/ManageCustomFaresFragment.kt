/*
 * Shows the user's custom fares in a list and lets them add, edit or delete fares through the
 * toolbar menu, with the view model holding the data and deciding what happens next. Taps on the
 * list and the add button go to the view model. Three of its flows come back: viewEffects drives
 * navigation and toasts, selectedFares refills the adapter, and isSelectingFares switches the menu
 * between add and delete. The menu provider is attached in onResume and detached in onPause. The
 * binding and adapter exist only from view creation to onDestroyView.
 */
package midanix.ridemeter.custom_fare

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.view.MenuProvider
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

import midanix.ridemeter.R
import midanix.ridemeter.base_fragment.MeterBaseFragment
import midanix.ridemeter.custom_fare.ManageCustomFaresViewModel.ViewEffects
import midanix.ridemeter.databinding.FragmentManageCustomFaresBinding
import midanix.ridemeter.fees.ManageFeesFragment
import midanix.ridemeter.managesubscription.ManageSubscriptionFragment
import midanix.ridemeter.models.Fare
import midanix.ridemeter.pro.InAppPurchaseUtil
import midanix.ridemeter.utils.NavigationUtils

class ManageCustomFaresFragment: MeterBaseFragment() {
    // This property is only valid between onCreateView and
    // onDestroyView.
    private var _binding: FragmentManageCustomFaresBinding? = null
    /**
     * Throws if read outside the view lifecycle, because _binding is null there.
     */
    private val binding get() = _binding!!
    private val mRecyclerView get() = binding.manageCustomFaresRecyclerView
    private var adapter: ManageCustomFaresAdapter? = null
    /**
     * Read by onPrepareMenu to decide which menu item to drop; only the isSelectingFares collector
     * writes it.
     */
    private var isSelecting = false

    /**
     * A new provider is assigned on every onResume, so by the time onPause removes it, it has
     * always been set.
     */
    private lateinit var menuProvider: MenuProvider

    /**
     * The factory runs lazily on first access, which is in onViewCreated, and reads the
     * "are_fleet_fare" argument; requireArguments throws if the fragment was created without
     * arguments.
     */
    private val viewModel by viewModels<ManageCustomFaresViewModel> {
        ManageCustomFaresViewModel.Factory(requireActivity().application, requireArguments().getBoolean("are_fleet_fare"))
    }

    override fun getToolBarTitle(): String = getString(R.string.custom_fares)

    override fun getTagString(): String {
        return "manage_custom_fares_fragment_tag"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        _binding = FragmentManageCustomFaresBinding.inflate(inflater, container, false)
        val root = binding.root
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The delegate passes single and long taps to the view model, which decides between
        // editing a fare and changing the selection.
        adapter = ManageCustomFaresAdapter(object: ManageCustomFaresAdapter.Delegate {
            override fun onCustomFareClicked(selectedFare: Fare) {
                viewModel.onFareSelected(selectedFare)
            }

            override fun onCustomFareLongClicked(fare: Fare) {
                viewModel.onFareLongPressed(fare)
            }
        })
        mRecyclerView.adapter = adapter
        mRecyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

        binding.manageCustomFaresAddButton.setOnClickListener {
            viewModel.onManageCustomFaresAddButtonClicked()
        }

        // Collected in the view lifecycle scope, so collection stops before onDestroyView clears
        // the binding and adapter.
        viewModel.viewEffects.onEach {
            when (it) {
                is ViewEffects.ShowEditCustomFareScreen -> {
                    // Opens the editor with the chosen fare, not with a fleet id as the menu's add
                    // path does.
                    NavigationUtils.replaceFragment(
                        requireActivity().supportFragmentManager,
                        R.id.activity_main_container,
                        EditCustomFareFragment.newInstance(it.fare),
                        true
                    )
                }
                ViewEffects.ShowNetworkToast -> {
                    showNetworkToast()
                }
                // Sent by the Compose screen's add button only; this fragment adds from its menu.
                ViewEffects.AddCustomFareScreen -> Unit

                ViewEffects.NavigateToManageCustomFeesScreen -> {
                    NavigationUtils.replaceFragment(
                        requireActivity().supportFragmentManager,
                        R.id.activity_main_container,
                        ManageFeesFragment(),
                        true)
                }
                // Explains the block with a long toast first, then opens the subscription screen
                // on top of this one.
                ViewEffects.NavigateToManageSubscriptionScreen -> {
                    Toast.makeText(requireContext(), R.string.upgrade_meter_pro_to_enjoy_this_feature, Toast.LENGTH_LONG).show()
                    NavigationUtils.replaceFragment(
                        requireActivity().supportFragmentManager,
                        R.id.activity_main_container,
                        ManageSubscriptionFragment(),
                        true
                    )
                }
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // The pair holds the full fare list first and the selected subset second.
        viewModel.selectedFares.onEach {
            updateList(it.first, it.second)
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // invalidateMenu makes the menu host rebuild the menu, so onPrepareMenu runs again with
        // the new isSelecting value.
        viewModel.isSelectingFares.onEach {
            isSelecting = it
            requireActivity().invalidateMenu()
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun showNetworkToast() {
        Toast.makeText(requireContext(), R.string.network_error, Toast.LENGTH_SHORT).show()
    }

    override fun onResume() {
        super.onResume()
        // Adds a fresh provider on each resume, which pairs with the removal in onPause.
        setUpMenu()
        FirebaseAnalytics.getInstance(requireContext()).logEvent("manage_custom_fares_screen", null)
    }

    override fun onPause() {
        super.onPause()
        requireActivity().removeMenuProvider(menuProvider)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing both releases view references once the view is gone.
        _binding = null
        adapter = null
    }

    private fun updateList(fares: List<Fare>, selectedFares: Set<Fare>) {
        // checkNotNull throws IllegalStateException if this is reached after onDestroyView has
        // cleared the adapter.
        checkNotNull(adapter).setData(fares, selectedFares)
    }

    private fun setUpMenu() {
        menuProvider = object : MenuProvider {
            override fun onPrepareMenu(menu: Menu) {
                // The menu resource holds both items and one is removed here. When selecting, only
                // delete stays; otherwise only add stays.
                if (isSelecting) {
                    menu.removeItem(R.id.fragment_manage_custom_fares_add)
                } else {
                    menu.removeItem(R.id.fragment_manage_custom_fares_delete)
                }
            }

            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.fragment_manage_custom_fares_menu, menu)
                menu.findItem(R.id.fragment_manage_custom_fares_add).setIcon(R.drawable.add_24px)
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return when (menuItem.itemId) {
                    R.id.fragment_manage_custom_fares_add -> {
                        // Free tier allows one fare. With 0 fares adding goes ahead; with 1 or
                        // more and no Pro, the user is sent to the subscription screen.
                        if (mRecyclerView.adapter!!.itemCount >= 1 && !InAppPurchaseUtil.getInstance().isMeterProEnabled.value) {
                            Toast.makeText(requireContext(), R.string.upgrade_meter_pro_to_enjoy_this_feature, Toast.LENGTH_LONG).show()
                            NavigationUtils.replaceFragment(
                                requireActivity().supportFragmentManager,
                                R.id.activity_main_container,
                                ManageSubscriptionFragment(),
                                true
                            )
                        }
                        else {
                            // The fragment's own lifecycleScope runs this, so getFleetId is called
                            // inside a coroutine. The fleet id is null unless this screen manages
                            // fleet fares.
                            lifecycleScope.launch {
                                val fleetId = if (requireArguments().getBoolean("are_fleet_fare")) viewModel.getFleetId() else null
                                NavigationUtils.replaceFragment(
                                    requireActivity().supportFragmentManager,
                                    R.id.activity_main_container,
                                    EditCustomFareFragment.newInstance(fleetId),
                                    true
                                )
                            }
                        }
                        // Returning true marks the add item as handled on both branches.
                        true
                    }
                    R.id.fragment_manage_custom_fares_delete -> {
                        viewModel.deleteSelectedFares(requireActivity().application)
                        false
                    }
                    else -> false
                }
            }

        }
        requireActivity().addMenuProvider(menuProvider)
    }

    /**
     * Turns on the toolbar's up button for this screen.
     */
    override fun isDisplayHomeAsUpEnabled(): Boolean {
        return true
    }

    companion object
}
