/*
 * Shows the user's saved trips as a paged, selectable list with pull-to-refresh, an options menu
 * and, for users without a paid tier, a banner ad. The view model holds all list state. This
 * fragment forwards clicks, long presses, scroll-to-end and refresh gestures to it. It renders the
 * view model's refreshing, selection, loading and one-shot effect flows, each collected in the
 * view lifecycle scope so collection stops with the view. Trip screens and sign-in are routed
 * through the activity-scoped coordinator. The menu provider is added in onResume and removed in
 * onPause, and the banner ad is resumed, paused and destroyed in step with the fragment.
 */
package midanix.ridemeter.history

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.view.MenuProvider
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import midanix.ridemeter.CoordinatorViewModel
import midanix.ridemeter.MainActivity
import midanix.ridemeter.R
import midanix.ridemeter.ads.AdsRepository
import midanix.ridemeter.base_fragment.MeterBaseFragment
import midanix.ridemeter.databinding.FragmentHistoryListBinding
import midanix.ridemeter.export_csv.ExportCsvFragment
import midanix.ridemeter.item_decorators.SimpleDividerItemDecoration
import midanix.ridemeter.models.Trip
import midanix.ridemeter.pro.InAppPurchaseUtil
import midanix.ridemeter.ratings.RatingDialog
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.select_currency.CurrencyRepository
import midanix.ridemeter.utils.NavigationUtils
import midanix.ridemeter.viewmodel.BaseViewModelFactory

class HistoryListFragment : MeterBaseFragment() {

    override fun getToolBarTitle(): String = getString(R.string.history)

    override fun getTagString(): String = "history_fragment_tag"

    private var _binding: FragmentHistoryListBinding? = null
    /**
     * Throws IllegalStateException when read outside the span from onCreateView to onDestroyView,
     * because _binding is null there.
     */
    private val binding get() = checkNotNull(_binding)

    /**
     * Scoped to this fragment, so list state and paging survive configuration changes. The factory
     * passes the application and two repository singletons.
     */
    private val viewModel: HistoryListViewModel by viewModels {
        BaseViewModelFactory {
            HistoryListViewModel(
                requireActivity().application,
                TripRepository.getInstance(),
                SupabaseRealtimeRepository.getInstance()
            )
        }
    }

    /**
     * Activity-scoped, so it is the same instance other fragments use to request screens such as
     * trip options and sign-in.
     */
    private val coordinatorViewModel: CoordinatorViewModel by activityViewModels {
        CoordinatorViewModel.Factory(requireActivity().application)
    }

    /**
     * Nullable so onDestroyView can release it together with the view. After that, list and
     * loading updates become no-ops.
     */
    private var adapter: HistoryAdapter? = null
    /**
     * Assigned in setUpMenu from onResume. removeMenuProvider in onPause relies on onResume having
     * already run, which the fragment lifecycle ensures.
     */
    private lateinit var menuProvider: MenuProvider

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentHistoryListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val currencyRepository = CurrencyRepository.getInstance(requireActivity().application)
        // The currency code is read once when the view is created, so a currency change shows only
        // after the view is recreated.
        adapter = HistoryAdapter(
            currencyRepository.currency.value.currencyCode,
            object : HistoryAdapter.Delegate {
                override fun onQRCodeClicked(trip: Trip) {
                    viewModel.onQrCodeClicked(trip)
                }

                override fun onHistoryItemClicked(trip: Trip) {
                    viewModel.onHistoryItemClicked(trip)
                }

                override fun onHistoryItemLongClicked(trip: Trip) {
                    viewModel.onTripLongPressed(trip)
                }
            }
        )

        val recyclerView = binding.swipeRefreshLayout.recyclerView
        val swipeRefreshLayout = binding.swipeRefreshLayout.swipeRefreshLayout
        recyclerView.adapter = checkNotNull(adapter)

        // Tells the RecyclerView that item changes never alter its own size, so it can skip a full
        // relayout on each data update.
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(SimpleDividerItemDecoration(requireContext()))
        recyclerView.layoutManager =
            LinearLayoutManager(activity)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // Load more trips once the last item becomes visible
                if (layoutManager.findLastVisibleItemPosition() == layoutManager.itemCount - 1) {
                    // onScrolled keeps firing while the last row is visible, so this can be called
                    // many times in a row. For example, with 20 rows, every scroll event that
                    // leaves position 19 on screen calls it again.
                    viewModel.maybeLoadMore()
                }
            }
        })
        // The view model's isRefreshing flow, not this listener, turns the spinner off again.
        swipeRefreshLayout.setOnRefreshListener { viewModel.refresh() }

        viewModel.isRefreshing
            .onEach {
                swipeRefreshLayout.isRefreshing = it
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // Each emission pairs the full trip list with the currently selected subset, and the
        // adapter receives both together.
        viewModel.selectedTrips
            .onEach { (trips, selectedTrips) ->
                updateList(trips, selectedTrips)
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.isLoading
            .onEach {
                adapter?.setIsLoading(it)
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)


        viewModel.viewEffects
            .onEach {
                // Both trip detail and send-receipt effects make the same coordinator request with
                // false as the second argument.
                when (it) {
                    is HistoryListViewModel.ViewEffects.NavigateToExportHistoryFragment ->
                        NavigationUtils.replaceFragment(
                            requireActivity().supportFragmentManager,
                            R.id.activity_main_container,
                            ExportCsvFragment(),
                            addToBackStack = true,
                        )

                    is HistoryListViewModel.ViewEffects.NavigateToHistoryDetailFragment ->
                        coordinatorViewModel.onTripOptionsScreenRequested(it.trip, false)

                    is HistoryListViewModel.ViewEffects.ShowDeleteSelectedRidesDialog -> {
                        // The count fills both the title and the message strings. Only the
                        // positive button deletes; the negative button just dismisses the dialog.
                        val ridesToDelete = it.numberOfTrips
                        AlertDialog.Builder(context)
                            .setTitle(getString(R.string.delete_x_rides, ridesToDelete))
                            .setMessage(
                                getString(
                                    R.string.delete_x_rides_history_message,
                                    ridesToDelete
                                )
                            ).setPositiveButton(R.string.delete) { _, _ ->
                                viewModel.deleteSelectedTrips(requireContext())
                            }.setNegativeButton(R.string.cancel) { _, _ -> }.show()
                    }

                    is HistoryListViewModel.ViewEffects.ShowToast -> {
                        Toast.makeText(requireContext(), it.string, Toast.LENGTH_LONG).show()
                    }

                    is HistoryListViewModel.ViewEffects.NavigateToSendReceiptScreen ->
                        coordinatorViewModel.onTripOptionsScreenRequested(it.trip, false)
                }
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        val inAppPurchaseUtil = InAppPurchaseUtil.getInstance()
        // Either purchase flag hides the banner. The flags are read once, at view creation, so a
        // purchase made while this view exists does not hide an ad that is already showing.
        if (inAppPurchaseUtil.isMeterProEnabled.value || inAppPurchaseUtil.isAdFreeEnabled.value) {
            binding.fragmentHistoryListBannerAdView.isVisible = false
        } else {
            val adView = binding.fragmentHistoryListBannerAdView
            adView.isVisible = true

            val adParams = AdRequest.Builder().build()
            // If loadAd throws UnsupportedOperationException, the exception is reported to
            // Crashlytics and the banner is hidden rather than left as an empty area.
            try {
                adView.loadAd(adParams)
            } catch (ex: UnsupportedOperationException) {
                FirebaseCrashlytics.getInstance().recordException(ex)
                adView.isVisible = false
            }

            // Each callback logs one fixed analytics event name with no parameters.
            adView.adListener = object : AdListener() {
                override fun onAdClicked() {
                    FirebaseAnalytics.getInstance(requireContext())
                        .logEvent("banner_ad_clicked", null)
                }

                override fun onAdClosed() {
                    FirebaseAnalytics.getInstance(requireContext())
                        .logEvent("banner_ad_closed", null)
                }

                override fun onAdLoaded() {
                    FirebaseAnalytics.getInstance(requireContext())
                        .logEvent("banner_ad_loaded", null)
                }

                override fun onAdOpened() {
                    FirebaseAnalytics.getInstance(requireContext())
                        .logEvent("banner_ad_opened", null)
                }

                override fun onAdImpression() {
                    FirebaseAnalytics.getInstance(requireContext())
                        .logEvent("banner_ad_impression", null)
                }
            }
        }
    }

    override fun onResume() {
       super.onResume()
        // A fresh menu provider is registered on every resume, pairing with its removal in
        // onPause.
        setUpMenu()
        (requireActivity() as MainActivity).queryPurchases()

        FirebaseAnalytics.getInstance(requireContext())
            .logEvent("history_list_screen", null)

        // Pairs with pause() in onPause so the banner stops work while the screen is not in the
        // foreground.
        binding.fragmentHistoryListBannerAdView.resume()

        RatingDialog.maybeShowRatingDialog(requireActivity(), requireActivity().packageManager)
        AdsRepository.getInstance(requireActivity().application).maybeLoadAd()
    }

    override fun onPause() {
        super.onPause()
        // Removing the provider here keeps this screen's menu items off the toolbar once another
        // fragment takes the foreground.
        removeMenuProvider()
        binding.fragmentHistoryListBannerAdView.pause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The binding is still set here because _binding is cleared only after the ad view is
        // destroyed.
        val adView = binding.fragmentHistoryListBannerAdView
        (adView.parent as ViewGroup?)?.removeView(adView)
        // The ad view is detached from its parent before being destroyed. Clearing the binding and
        // adapter afterwards lets the destroyed view hierarchy be released.
        adView.destroy()
        _binding = null
        adapter = null
    }

    /**
     * Creates a new provider object each time and overwrites the field. The previous provider was
     * already removed in onPause, so only one is registered at a time.
     */
    private fun setUpMenu() {
        menuProvider = object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.fragment_history_menu, menu)
            }

            // The inflated menu holds both cloud items, and one is removed according to login
            // state, so exactly one of them is shown.
            override fun onPrepareMenu(menu: Menu) {
                val supabaseRealtimeRepository =
                    SupabaseRealtimeRepository.getInstance()
                if (supabaseRealtimeRepository.isLoggedIn()) {
                    menu.removeItem(R.id.fragment_cloud_disabled)
                } else {
                    menu.removeItem(R.id.fragment_cloud_enabled)
                }
            }

            override fun onMenuItemSelected(item: MenuItem): Boolean {
                return onMenuItemSelectedImplementation(item)
            }
        }

        requireActivity().addMenuProvider(menuProvider)
    }

    private fun removeMenuProvider() {
        requireActivity().removeMenuProvider(menuProvider)
    }

    /**
     * Returns true when the item was handled. Returning false for unknown items lets other menu
     * handlers process them.
     */
    fun onMenuItemSelectedImplementation(
        item: MenuItem,
    ): Boolean {
        return when (item.itemId) {
            R.id.fragment_export_history -> {
                viewModel.onExportHistoryClicked(requireContext())
                true
            }

            R.id.fragment_delete_history -> {
                // Unlike deleteSelectedTrips, which the confirmation dialog calls, this acts from
                // the menu without a dialog shown by this fragment.
                viewModel.deleteTrips(requireContext())
                true
            }

            R.id.fragment_cloud_enabled -> {
                val supabaseRepository =
                    SupabaseRealtimeRepository.getInstance()
                // Null when there is no user session. The menu only offers this item when the
                // repository reports a login.
                val accessToken = supabaseRepository.userSession?.accessToken


                // The session token and a redirect path are attached as query parameters, and the
                // built URL is handed to whatever app handles ACTION_VIEW.
                val url = Uri.parse("https://www.trips-portal.example/forward_authentication")
                    .buildUpon()
                    .appendQueryParameter("token", accessToken)
                    .appendQueryParameter("refresh_token", "refresh_token")
                    .appendQueryParameter("redirect", "/trips")
                    .build()
                    .toString()


                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

                true
            }

            R.id.fragment_cloud_disabled -> {
                Toast.makeText(requireContext(), R.string.sign_in_to_enable_cloud, Toast.LENGTH_LONG)
                    .show()
                // The toast explains why sign-in opens, and the coordinator then performs the
                // navigation.
                coordinatorViewModel.navigateToSignInScreen()
                true
            }

            else -> false
        }
    }

    private fun updateList(trips: List<Trip>, selectedTrips: Set<Trip>) {
        // The safe call makes a late flow emission after onDestroyView do nothing.
        adapter?.setData(trips, selectedTrips)
    }

    companion object
}
