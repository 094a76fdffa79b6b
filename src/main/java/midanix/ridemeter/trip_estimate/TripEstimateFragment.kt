/*
 * Shows a fare estimate for a trip passed in the fragment arguments: a map with either a fetched
 * route or the trip's recorded locations, a bottom sheet of rates and costs that
 * TripEstimateViewModel formats, and an optional banner ad. The view model drives one-off UI
 * actions through its viewEffects flow, which the fragment turns into dialogs, navigation to the
 * fee or subscription screens, bottom sheet setup and rebinding of the rate texts. The
 * hasSavedTrip flow gates several things at once: the grey overlay that hides the estimate, which
 * buttons are visible and which menu items remain. The options menu is attached in onResume and
 * removed in onPause, and every view-bound reference is dropped in onDestroyView.
 */
package midanix.ridemeter.trip_estimate

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.MenuProvider
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import midanix.ridemeter.CoordinatorViewModel
import midanix.ridemeter.MainActivity
import midanix.ridemeter.MapUtil
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.base_fragment.BackPressed
import midanix.ridemeter.base_fragment.MeterBaseFragment
import midanix.ridemeter.databinding.FragmentRidingBinding
import midanix.ridemeter.fees.AddFeesToFareFragment
import midanix.ridemeter.managesubscription.ManageSubscriptionFragment
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.Trip
import midanix.ridemeter.pro.InAppPurchaseUtil
import midanix.ridemeter.select_currency.CurrencyRepository
import midanix.ridemeter.utils.NavigationUtils

/**
 * Back presses return to the tabs screen through MainActivity instead of popping a back stack;
 * hasFragmentsInBackStack returns true unconditionally and clearBackStack does nothing.
 */
class TripEstimateFragment : MeterBaseFragment(), BackPressed {
    /**
     * Non-null only between onCreateView and onDestroyView; reading binding outside that window
     * makes checkNotNull throw IllegalStateException.
     */
    private var _binding: FragmentRidingBinding? = null
    private val binding: FragmentRidingBinding get() = checkNotNull(_binding)

    /**
     * Scoped to the hosting activity, so it outlives this fragment; used here only to request the
     * trip options screen for a saved trip.
     */
    private val coordinatorViewModel: CoordinatorViewModel by activityViewModels {
        CoordinatorViewModel.Factory(requireActivity().application)
    }
    /**
     * Camera target for the first map zoom, read from the arguments in onCreate; when null,
     * GoogleMapOptions gets no camera position.
     */
    private var mFirstZoomMapLatLng: LatLng? = null

    /**
     * Set in onViewCreated and cleared in onDestroyView; the map fragment is reused from the child
     * fragment manager when one already exists under the map tag.
     */
    private var mMapFragment: SupportMapFragment? = null
    private var mapUtil: MapUtil? = null

    /**
     * lateinit and assigned by setUpMenu from onResume; onPause removes it, which relies on
     * onResume having run first.
     */
    private lateinit var menuProvider: MenuProvider

    /**
     * Trip is required and fails fast if absent, while route may be null.
     */
    private val viewModel: TripEstimateViewModel by viewModels {
        val application = requireActivity().application
        val trip = arguments?.getParcelable<Trip>(KEY_TRIP_ARG)
        val route = arguments?.getParcelable<ApiService.RouteData>(ROUTE_ARG)
        // The currency value is read once, when the view model is first requested, and handed to
        // the factory as a snapshot.
        val currency = CurrencyRepository.getInstance(application).currency.value
        TripEstimateViewModel.Factory(
            application,
            currency,
            checkNotNull(trip),
            route
        )
    }

    /**
     * Kept so onDestroyView can unregister exactly the callback that setUpBottomSheet added.
     */
    private var bottomSheetCallback: BottomSheetBehavior.BottomSheetCallback? = null

    override fun getToolBarTitle(): String = getString(R.string.trip_estimate)
    override fun getTagString(): String = TAG
    /**
     * Set together with bottomSheetCallback in setUpBottomSheet, so whenever behavior is non-null
     * the callback is too, which the checkNotNull in onDestroyView relies on.
     */
    private var behavior: BottomSheetBehavior<FrameLayout>? = null

    /**
     * The cast to MainActivity throws ClassCastException if this fragment is hosted by any other
     * activity.
     */
    override fun onBackPressed() {
        (activity as MainActivity).showTabsFragment()
    }

    override fun hasFragmentsInBackStack(): Boolean = true

    override fun clearBackStack() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts the optional Location argument to a LatLng; a missing argument or missing
        // location leaves mFirstZoomMapLatLng null.
        arguments?.let {
            val location = it.getParcelable<Location>(FIRST_ZOOM_MAP_LOCATION)
            mFirstZoomMapLatLng = location?.run {
                LatLng(latitude, longitude)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentRidingBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Asks MainActivity to preload a rewarded ad early, so one may already be loaded when the
        // rewarded ad dialog's watch button is pressed.
        maybeLoadRewardedAd()

        // Example: a first-zoom location at latitude 1.0, longitude 2.0 gives a camera centred
        // there at zoom 13; with no location, position stays null.
        val position = mFirstZoomMapLatLng?.let { latLng ->
            CameraPosition.Builder().target(latLng).zoom(13.0f).build()
        }

        val mapOptions = GoogleMapOptions().camera(position)
        // When the view is recreated, the child fragment manager has already restored the map
        // under this tag, so it is reused; the new options only affect a freshly created map.
        val existingMap = childFragmentManager.findFragmentByTag("map_frag") as? SupportMapFragment
        mMapFragment = existingMap ?: SupportMapFragment.newInstance(mapOptions)
        mapUtil =
            MapUtil(requireContext(), checkNotNull(mMapFragment))

        // Adding only when nothing was found prevents a second map fragment from being placed in
        // the same container.
        if (existingMap == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_riding_map_container, checkNotNull(mMapFragment), "map_frag")
                .commit()
        }

        mapUtil?.initMap()

        // Notifies the view model once, just before the first draw, when view sizes are known; the
        // listener removes itself so it fires a single time.
        view.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                viewModel.onViewTreeReady()
                view.viewTreeObserver.removeOnPreDrawListener(this)
                return true
            }
        })

        // Collected in the view lifecycle scope, so effects are handled only while a view exists
        // and collection stops at onDestroyView.
        viewModel.viewEffects.onEach {
            when (it) {
                is TripEstimateViewModel.ViewEffects.SetUpBottomSheet -> setUpBottomSheet()
                TripEstimateViewModel.ViewEffects.ShowRewardedAdDialog -> {
                    // If the effect arrives while the fragment is not resumed, the dialog is
                    // skipped rather than queued for later.
                    if (isResumed) {
                        showRewardedAdDialog()
                    }
                }

                TripEstimateViewModel.ViewEffects.ShowManageSubscriptionScreen -> showManageSubscriptionScreen()
                TripEstimateViewModel.ViewEffects.ShowRewardedProTokenDialog -> showTokenDialog()
                TripEstimateViewModel.ViewEffects.ShowTollInfoDialog -> {
                    AlertDialog.Builder(requireContext())
                        .setTitle(R.string.dialog_title_pro_feature)
                        .setMessage(R.string.dialog_message_pro_feature)
                        .setPositiveButton(R.string.ok) { _, _ -> }
                        .show()
                }

                is TripEstimateViewModel.ViewEffects.ShowSettingsScreen -> {
                    // Opens the fee editor for the saved trip, carrying its id and current fare as
                    // arguments.
                    launchAddFeesToFareFragment(it.tripId, it.currentFare)
                }
                TripEstimateViewModel.ViewEffects.RebindUi -> {
                    rebindRates()
                }
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // The search field of the shared riding layout has no use on this screen; the surge row is
        // hidden the same way further down.
        binding.fragmentRidingSearch.isVisible = false

        val route = viewModel.route

        // A fetched route is drawn from its speed intervals and polyline; otherwise the recorded
        // locations are drawn, with a destination pin on the last point only when the list is
        // non-empty.
        if (route != null) {
            mapUtil?.addRoute((route.travelAdvisory.speedReadingIntervals), route.polyline)
        } else {
            mapUtil?.onLocationListUpdated(viewModel.locationList, true)
            if (viewModel.locationList.isNotEmpty()) {
                mapUtil?.dropDestinationPin(viewModel.locationList[viewModel.locationList.size - 1])
            }
        }

        // Fees can only be added to a saved trip; before saving, a tap just shows a toast.
        binding.fragmentRidingTextViewExtras.setOnClickListener {
            if (viewModel.hasSavedTrip.value) {
                viewModel.onSettingsTapped()
            } else {
                Toast.makeText(requireContext(), R.string.save_trip_to_add_fees, Toast.LENGTH_SHORT)
                    .show()
            }
        }

        binding.fragmentRidingTextViewTolls.setOnClickListener {
            viewModel.onTollInfoClicked()
        }


        // Fills the rate and cost texts once now; later changes arrive through the RebindUi
        // effect.
        rebindRates()

        // When the trip is unsaved and isMeterProEnabled is false, a grey foreground covers the
        // estimate and the reveal prompt appears; with isMeterProEnabled true and no saved trip,
        // this branch changes nothing, so the estimate stays uncovered.
        viewModel.hasSavedTrip.onEach { hasSavedTrip ->
            if (hasSavedTrip) {
                binding.fragmentRidingLinearLayoutEstimateContainer.foreground = null
                binding.fragmentRidingTextViewClickToRevealEstimate.isVisible = false
            } else {
                if (!InAppPurchaseUtil.getInstance().isMeterProEnabled.value) {
                    binding.fragmentRidingLinearLayoutEstimateContainer.foreground =
                        ColorDrawable(ContextCompat.getColor(requireContext(), R.color.gray_130))
                    binding.fragmentRidingTextViewClickToRevealEstimate.isVisible = true
                }
            }
            // Invalidating the menu makes onPrepareMenu run again, so the save or close and
            // receipt items match the new saved state.
            requireActivity().invalidateOptionsMenu()

        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // The reveal prompt issues the same save request as the menu's save item.
        binding.fragmentRidingTextViewClickToRevealEstimate.setOnClickListener {
            viewModel.onSaveTripTapped()
        }


        binding.fragmentRidingSurgeRow.isVisible = false

        // Sets the guideline's end offset to the bottom sheet's exposed height, which
        // setUpBottomSheet and onSlide update through the view model.
        viewModel.currentExposedBottomSheetHeight.onEach {
            binding.fragmentRidingBottomSheetGuideline.setGuidelineEnd(it)
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        binding.fragmentRidingSettingsButton.setOnClickListener {
            viewModel.onSettingsTapped()
        }

        binding.fragmentRidingNavigationButton.setOnClickListener {
            showNavigationDialog()
        }

        // A second collector of hasSavedTrip: settings and navigation need a saved trip, so both
        // are shown only after saving.
        viewModel.hasSavedTrip.onEach {
            if (it) {
                binding.fragmentRidingSettingsButton.isVisible = true
                binding.fragmentRidingNavigationButton.isVisible = true
            } else {
                binding.fragmentRidingSettingsButton.isVisible = false
                binding.fragmentRidingNavigationButton.isVisible = false
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)


        // The banner appears only when neither isMeterProEnabled nor isAdFreeEnabled is true; both
        // values are read once here rather than collected.
        val showAds = !(InAppPurchaseUtil.getInstance().isMeterProEnabled.value ||
                InAppPurchaseUtil.getInstance().isAdFreeEnabled.value)

        with(binding.fragmentRidingBannerAdView) {
            if (showAds) {
                isVisible = true
                val adRequest = AdRequest.Builder().build()
                // If loadAd throws UnsupportedOperationException, the exception goes to
                // Crashlytics and the banner is hidden instead of crashing; the listener below is
                // still attached.
                try {
                    loadAd(adRequest)

                } catch (e: UnsupportedOperationException) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    isVisible = false
                }
                adListener = object : AdListener() {
                    override fun onAdClicked() {
                        FirebaseAnalytics.getInstance(requireContext()).logEvent("banner_ad_clicked", null)
                    }

                    override fun onAdClosed() {
                        FirebaseAnalytics.getInstance(requireContext()).logEvent("banner_ad_closed", null)
                    }

                    // A loaded banner takes height, and setUpBottomSheet includes that height in
                    // the peek height, so the same one-shot pre-draw notification is registered
                    // again.
                    override fun onAdLoaded() {
                        view.viewTreeObserver.addOnPreDrawListener(object :
                            ViewTreeObserver.OnPreDrawListener {
                            override fun onPreDraw(): Boolean {
                                viewModel.onViewTreeReady()
                                view.viewTreeObserver.removeOnPreDrawListener(this)
                                return true
                            }
                        })

                        FirebaseAnalytics.getInstance(requireContext()).logEvent("banner_ad_loaded", null)
                    }

                    override fun onAdOpened() {
                        FirebaseAnalytics.getInstance(requireContext()).logEvent("banner_ad_opened", null)
                    }

                    override fun onAdImpression() {
                        FirebaseAnalytics.getInstance(requireContext()).logEvent("banner_ad_impression", null)
                    }
                }
            } else {
                isVisible = false
            }
        }

        // Opening with an unsaved trip starts the save request straight away, the same as tapping
        // the reveal prompt.
        if (!viewModel.hasSavedTrip.value) {
            viewModel.onSaveTripTapped()
        }
    }

    /**
     * Copies each formatted value from the view model into the bottom sheet; the view model does
     * all formatting and the fragment only assigns the texts.
     */
    private fun rebindRates() {
        with(binding) {
            fragmentRidingTextViewMinuteRate.text = viewModel.minuteRateString()
            fragmentRidingTextViewDistanceRate.text = viewModel.distanceRateString()
            fragmentRidingTextViewDistanceUnit.setText(viewModel.distanceUnit)
            fragmentRidingTextViewBaseFare.text = viewModel.baseFare()
            fragmentRidingTextViewFees.text = viewModel.feesString()
            fragmentRidingTextViewTimeCost.text = viewModel.timeCostString()
            fragmentRidingTextViewDistanceCost.text = viewModel.distanceCostString()
            fragmentRidingTextViewFareTotal.text = viewModel.totalCostString()
            fragmentRidingTextViewTaxCost.text = viewModel.taxCostString()
            fragmentRidingTextViewTolls.text = viewModel.tollCostString()
            fragmentRidingTextViewTime.text = viewModel.timeString()
            fragmentRidingTextViewDistance.text = viewModel.distanceString()

        }
    }

    /**
     * The argument keys are plain strings that AddFeesToFareFragment has to read under the same
     * names; the new fragment takes over the whole main activity container.
     */
    private fun launchAddFeesToFareFragment(tripId: String, currentFare: Fare) {
        val addFeesToFareFragment = AddFeesToFareFragment()
        addFeesToFareFragment.arguments = Bundle().apply {
            putParcelable("fee_line_items_bundle_arg", currentFare)
            putString("trip_id_bundle_arg", tripId)
        }

        NavigationUtils.replaceFragment(
            requireActivity().supportFragmentManager,
            R.id.activity_main_container,
            addFeesToFareFragment,
            true
        )
    }


    /**
     * The toast first explains that the feature needs an upgrade, then the subscription screen
     * replaces the main container.
     */
    private fun showManageSubscriptionScreen() {
        Toast.makeText(
            requireContext(),
            R.string.upgrade_meter_pro_to_enjoy_this_feature,
            Toast.LENGTH_LONG
        ).show()
        NavigationUtils.replaceFragment(
            requireActivity().supportFragmentManager,
            R.id.activity_main_container,
            ManageSubscriptionFragment(),
            true
        )
    }

    /**
     * Confirming saves the trip and then consumes a token, in that order; declining reports the
     * choice to the view model and closes the dialog.
     */
    private fun showTokenDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.consume_token_title)
            .setMessage(R.string.consume_token_trip_description)
            .setPositiveButton(R.string.confirm_yes) { _, _ ->
                FirebaseAnalytics.getInstance(requireContext())
                    .logEvent("using_meter_pro_token_trip", null)
                this.viewModel.saveTrip()
                this.viewModel.consumeMeterProToken()
            }
            .setNegativeButton(getString(R.string.confirm_no)) { d, _ ->
                viewModel.onDontUseMeterProTokenTapped()
                d.dismiss()
            }
            .show()

    }

    /**
     * The watch button uses whatever rewarded ad MainActivity currently holds; the trip is saved
     * only inside the reward callback, so no reward means no save. With no ad loaded, a toast asks
     * the user to retry and nothing is saved.
     */
    private fun showRewardedAdDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.view_estimate)
            .setMessage(R.string.watch_ad_to_view_estimate)
            .setPositiveButton(R.string.watch_ad) { _, _ ->
                val rewardedAd = (activity as MainActivity).rewardedAd
                if (rewardedAd != null) {
                    FirebaseAnalytics.getInstance(requireContext())
                        .logEvent("showing_rewarded_ad", null)
                    rewardedAd.show(requireActivity()) {
                        FirebaseAnalytics.getInstance(requireContext())
                            .logEvent("reward_granted", null)
                        viewModel.saveTrip()
                    }
                    consumeRewardedAdAfterWatching()
                } else {
                    FirebaseAnalytics.getInstance(requireContext())
                        .logEvent("no_rewarded_ad", null)
                    Toast.makeText(
                        requireContext(),
                        R.string.please_try_again_later,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            .setNegativeButton(getString(R.string.upgrade)) { _, _ ->
                viewModel.onUpgradeTapped()
            }
            .create().show()
    }

    /**
     * Thin wrapper around MainActivity; the cast throws if this fragment is hosted elsewhere, as
     * does the one in maybeLoadRewardedAd.
     */
    private fun consumeRewardedAdAfterWatching() {
        (activity as MainActivity).consumeRewardedAdAfterWatching()
    }

    private fun maybeLoadRewardedAd() {
        (activity as MainActivity).maybeLoadRewardedAd()
    }


    /**
     * Builds a fresh provider on each call from onResume and overwrites the field; onPause removes
     * it, so providers don't pile up across resumes.
     */
    private fun setUpMenu() {
        menuProvider = object : MenuProvider {

            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.fragment_trip_estimate_menu, menu)
            }

            // Before saving, only the save item stays; after saving, save is removed and the close
            // and receipt items stay.
            override fun onPrepareMenu(menu: Menu) {
                if (viewModel.hasSavedTrip.value) {
                    menu.removeItem(R.id.fragment_trip_estimate_save)
                } else {
                    menu.removeItem(R.id.fragment_trip_estimate_close)
                    menu.removeItem(R.id.fragment_trip_estimate_receipt)
                }
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return onMenuItemSelectedImplementation(menuItem)
            }
        }
        requireActivity().addMenuProvider(menuProvider)
    }

    override fun onResume() {
        super.onResume()
        // The screen stays on only while this fragment is resumed; onPause clears the flag.
        requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setUpMenu()
        (requireActivity() as MainActivity).queryPurchases()
        FirebaseAnalytics.getInstance(requireContext()).logEvent("trip_estimate_screen", null)
    }

    fun onMenuItemSelectedImplementation(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.fragment_trip_estimate_close -> {
                (activity as MainActivity).showTabsFragment()
                return true
            }

            R.id.fragment_trip_estimate_receipt -> {
                // The receipt item exists only once the trip is saved (see onPrepareMenu); if
                // completedTrip is still null, checkNotNull throws.
                val completedTrip = checkNotNull(viewModel.completedTrip)
                coordinatorViewModel.onTripOptionsScreenRequested(completedTrip, true)
                return true
            }

            R.id.fragment_trip_estimate_save -> {
                viewModel.onSaveTripTapped()
                return true
            }
        }
        // Unhandled ids return false so the activity or another menu provider can handle them.
        return false
    }

    override fun onPause() {
        super.onPause()
        // Undoes onResume: the keep-screen-on flag is cleared and the menu provider removed.
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        requireActivity().removeMenuProvider(menuProvider)
    }

    /**
     * The callback is unregistered before the references are nulled, and binding is cleared last,
     * so nothing here outlives the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mapUtil = null
        mMapFragment = null
        behavior?.removeBottomSheetCallback(checkNotNull(bottomSheetCallback))
        bottomSheetCallback = null
        behavior = null
        _binding = null
    }


    /**
     * Reads measured view heights, so its numbers are only meaningful after layout; it runs when
     * the SetUpBottomSheet effect arrives.
     */
    private fun setUpBottomSheet() {
        behavior = BottomSheetBehavior.from(binding.fragmentRidingBottomSheet)
        bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                Log.d(TAG, "onStateChanged: $newState")
            }

            // slideOffset is 0 at peek height and 1 when fully expanded, and becomes negative
            // toward hidden; the view model receives it along with the sheet height.
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                Log.d(TAG, "onSlide: $slideOffset")

                viewModel.onBottomSheetVisibleHeightChange(
                    bottomSheet.height,
                    slideOffset
                )
            }
        }.also {
            behavior?.addBottomSheetCallback(it)
        }


        // The peek height is the sum of three heights, e.g. a 120 px total, an 80 px distance and
        // time row and a 150 px banner give a 350 px peek; a hidden banner is GONE and adds 0.
        fun calculateBottomSheetPeakHeight(): Int {
            val biggest = with(binding) {
                fragmentRidingTextViewFareTotal.height +
                        fragmentRidingLinearLayoutDistanceTimeContainer.height +
                        fragmentRidingBannerAdView.height
            }
            Log.d(TAG, "setUpBottomSheet: ${binding.fragmentRidingBannerAdView.height}")

            return biggest
        }

        // Applies the peek height to the behavior, stores it in the view model and reports the
        // sheet as exposed by exactly that height at offset 0, which matches the collapsed peek
        // state.
        calculateBottomSheetPeakHeight().also { maxBottomSheetSize ->
            behavior?.run {
                peekHeight = maxBottomSheetSize
            }
            viewModel.setPeekHeight(maxBottomSheetSize)
            viewModel.onBottomSheetVisibleHeightChange(maxBottomSheetSize, 0f)
        }
    }

    private fun showNavigationDialog() {
        FirebaseAnalytics.getInstance(requireContext())
            .logEvent("show_navigation_dialog", null)

        // The destination argument is required here; checkNotNull throws if the fragment was
        // opened without it. The which index maps 0 to Waze and 1 to Google Maps, matching the
        // order of items.
        val destination =
            checkNotNull(arguments?.getParcelable<ApiService.Place>(KEY_DESTINATION_ARG))
        val items = arrayOf<CharSequence>("Waze", "Google Maps")
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Select Navigation App")
            .setItems(items) { dialog, which ->
                when (which) {
                    0 -> navigateWithWaze(destination)
                    1 -> navigateWithGoogleMaps(
                        destination.place_id,
                        destination.description
                    )
                }
                dialog.dismiss()
            }
        builder.create().show()
    }

    private fun navigateWithWaze(destination: ApiService.Place) {
        try {
            // The description is URL-encoded for the query; when coordinates are present the link
            // carries them as well, otherwise it carries only the query.
            val query = Uri.encode(destination.description)
            val uri = destination.latLng?.let {
                Uri.parse(
                    "https://waze.com/ul?ll=${it.latitude},${it.longitude}&q=${query}&navigate=yes"
                )
            } ?: Uri.parse("https://waze.com/ul?q=${query}&navigate=yes")
            val intent = Intent(
                Intent.ACTION_VIEW,
                uri
            )

            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.waze")
            )

            startActivity(intent)
        }
    }

    /**
     * The intent is pinned to the Google Maps package and started only if resolveActivity finds a
     * match; otherwise the tap does nothing.
     */
    private fun navigateWithGoogleMaps(placeId: String, description: String) {
        val uri = Uri.parse(
            "https://www.google.com/maps/dir/?api=1&dir_action=navigate&destination=" +
                    Uri.encode(description) +
                    "&destination_place_id=" + placeId
        )

        Intent(Intent.ACTION_VIEW, uri).apply {
            `package` = "com.google.android.apps.maps"
        }.also {
            if (it.resolveActivity(requireActivity().packageManager) != null) {
                startActivity(it)
            }
        }
    }


    /**
     * KEY_DESTINATION_ARG and FIRST_ZOOM_MAP_LOCATION are public so code outside this class can
     * put those arguments; the trip and route keys stay private.
     */
    companion object {
        private const val TAG = "trip_estimate_fragment_tag"
        private const val KEY_TRIP_ARG = "estimated_trip"
        const val KEY_DESTINATION_ARG = "destination"
        private const val ROUTE_ARG = "route_arg"
        const val FIRST_ZOOM_MAP_LOCATION = "bundle_extra_first_zoom_map_location"
    }
}
