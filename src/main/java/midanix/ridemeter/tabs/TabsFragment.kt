/*
 * Hosts a bottom navigation bar that shows one child fragment per tab in a container and keeps a
 * list of selected tab ids, so back presses return to earlier tabs. Every tab change goes through
 * selectTab, which reorders that list, reuses a child found by tag or creates one, checks the menu
 * item and replaces the container content. onResume restores the last tab, or the ride tab if the
 * list is empty. Preference, profile and auth status flows show the fleet tab and set or clear a
 * badge on the support tab.
 */
package midanix.ridemeter.tabs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import midanix.ridemeter.R
import midanix.ridemeter.auth.SignInFragment
import midanix.ridemeter.base_fragment.BackPressed
import midanix.ridemeter.base_fragment.MeterBaseFragment
import midanix.ridemeter.databinding.FragmentTabsBinding
import midanix.ridemeter.fleet.CreateFleetFragment
import midanix.ridemeter.history.HistoryListFragment
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.profile.ProfileRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.start_ride.StartRideFragment
import midanix.ridemeter.support.SupportFragment
import midanix.ridemeter.utils.NavigationUtils

class TabsFragment : MeterBaseFragment(), BackPressed {
    private var _binding: FragmentTabsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!

    private var authStatusJob: Job? = null

    /**
     * Evaluates to -1 when the list is empty.
     */
    private val lastBackStackIndex: Int
        get() = mBackStack.size - 1

    override fun getToolBarTitle() = getString(R.string.app_name)

    override fun getTagString(): String {
        return FRAGMENT_TAG
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.fragmentTabsBottomBar.setOnItemSelectedListener { item: MenuItem ->
            selectTab(item.itemId)
            true
        }
        DataStoreRepository.getInstance(requireActivity().application).userPreferencesFlow.onEach {
            // Only ever sets the item visible, so once shown it stays shown for the life of this
            // view.
            if (it.shouldAlwaysShowFleetTab)
                binding.fragmentTabsBottomBar.menu.findItem(R.id.tab_fleet_management).isVisible = true
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        ProfileRepository.getInstance(requireActivity().application).user.onEach {
            binding.fragmentTabsBottomBar.apply {
                // The badge is removed only when the first Stripe account has charges enabled; a
                // null user, an empty account list or a false flag all keep the badge.
                if (it?.stripe_account?.firstOrNull()?.let { acc -> acc.charges_enabled } == true) {
                    removeBadge(R.id.tab_support)
                } else {
                    getOrCreateBadge(R.id.tab_support)
                }
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentTabsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // With a saved list but an empty container, as after the view is recreated, the last
        // selected tab is shown again.
        if (mBackStack.isNotEmpty()) {
            if (childFragmentManager.findFragmentById(R.id.fragment_tabs_container) == null) {
                addLastFragmentInBackStack()
            }
        } else
            selectTab(R.id.tab_ride)

        // Cancelling first keeps repeated resumes from stacking collectors. This flow and the
        // profile flow both write the support badge, so whichever emits last decides it.
        authStatusJob?.cancel()
        authStatusJob = SupabaseRealtimeRepository.getInstance().processedAuthStatus.map { (it as? SessionStatus.Authenticated)?.session }.onEach { session ->
            binding.fragmentTabsBottomBar.apply {
                if (session == null) getOrCreateBadge(R.id.tab_support) else removeBadge(R.id.tab_support)
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun addLastFragmentInBackStack() {
        // Expects a non-empty list; an empty one makes the index -1 and the lookup throws.
        val tabId = mBackStack[lastBackStackIndex]
        selectTab(tabId)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onBackPressed() {
        val fragment = childFragmentManager.findFragmentById(R.id.fragment_tabs_container)

        if (fragment is BackPressed) {
            // A child that can still go back handles the press itself; otherwise the current tab
            // id is dropped and the previous tab is shown.
            if (fragment.hasFragmentsInBackStack()) {
                fragment.onBackPressed()
            } else {
                mBackStack.removeAt(lastBackStackIndex)
                addLastFragmentInBackStack()
            }
        } else {
            mBackStack.removeAt(lastBackStackIndex)
            addLastFragmentInBackStack()
        }
    }

    override fun clearBackStack() {
        mBackStack.clear()
    }

    override fun hasFragmentsInBackStack(): Boolean {
        // The shown tab is always the last entry, so a single entry means there is nothing to go
        // back to.
        return mBackStack.size > 1
    }

    fun selectFleetTab() {
        selectTab(R.id.tab_fleet_management)
    }

    private fun selectTab(itemId: Int) {
        // Removes the id as an element, not an index, so each id appears at most once; selecting
        // history with [ride, history, support] gives [ride, support, history].
        mBackStack.remove(itemId)

        val fragment: MeterBaseFragment = when (itemId) {
            R.id.tab_fleet_management -> {
                // The fleet tab shows fleet creation when logged in, otherwise sign-in with the
                // fleet management flag set.
                if (SupabaseRealtimeRepository.getInstance().isLoggedIn()) {
                    (childFragmentManager.findFragmentByTag("create_fleet_fragment_tag") as MeterBaseFragment?)
                            ?: CreateFleetFragment()
                } else {
                    (childFragmentManager.findFragmentByTag("sign_in_fragment_tag") as MeterBaseFragment?)
                            ?: SignInFragment().apply {
                                arguments = Bundle().apply {
                                    putBoolean("is_fleet_management_arg", true)
                                }
                            }
                }
            }

            R.id.tab_history -> {
                (childFragmentManager.findFragmentByTag("history_fragment_tag") as MeterBaseFragment?)
                        ?: HistoryListFragment()
            }

            R.id.tab_ride -> {
                (childFragmentManager.findFragmentByTag("start_ride_fragment_tag") as MeterBaseFragment?)
                        ?: StartRideFragment()
            }

            R.id.tab_support -> {
                (childFragmentManager.findFragmentByTag("support_fragment_tag") as MeterBaseFragment?)
                        ?: SupportFragment()
            }

            else -> {
                // Any menu id outside the four tabs is rejected.
                throw IllegalStateException("unsupported fragment type $itemId")
            }
        }

        binding.fragmentTabsBottomBar.menu.findItem(itemId).isChecked = true

        NavigationUtils.replaceFragment(
            childFragmentManager,
            R.id.fragment_tabs_container,
            fragment,
            false
        )
        // Appended after the replace so the last entry always matches the shown tab.
        mBackStack.add(itemId)
    }

    companion object {
        private const val FRAGMENT_TAG = "tabs_fragment_tag"

        // Selected tab ids in order of selection, shared across fragment instances
        private val mBackStack = ArrayList<Int>()
    }
}
