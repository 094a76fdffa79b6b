/*
 * Builds the UI state for a scheduled ride's bottom sheet and moves the ride through its
 * lifecycle: claim, start, a fixed chain of FleetEngine trip steps, then completion. initialize
 * joins the scheduled ride, the FleetEngine trip, two local flags, the navigation-active flag and
 * the fleet into one state rebuild, and a second collector watches for changes of ride ID. The CTA
 * button and the option items call repository actions, store any returned ride, and refresh the
 * FleetEngine trip so the next emission shows the new step. The flags isCtaActionProcessing,
 * hasInitiallyLoaded and hasSetNavigationActive are shared between the collectors and the action
 * handlers, and they gate what each rebuild may change.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet.scheduled

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.launch
import midanix.ridemeter.R
import midanix.ridemeter.TripOptionsScreenRoute
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.common.composable.MeterButtonStyle
import midanix.ridemeter.common.currency.CurrencyAmount
import midanix.ridemeter.logging.SentryLogger
import midanix.ridemeter.models.FleetEngineTrip
import midanix.ridemeter.models.FleetEngineTripStatus
import midanix.ridemeter.models.PlaceHistoryItem
import midanix.ridemeter.models.RideStatus
import midanix.ridemeter.models.ScheduledRide
import midanix.ridemeter.models.isRideCompletedOrCancelled
import midanix.ridemeter.models.isRideInProgress
import midanix.ridemeter.models.isUnassigned
import midanix.ridemeter.repository.PlaceHistoryItemRepository
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.repository.ScheduledRideRepository
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.helper.combine
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.LoadingState
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.button.ButtonState
import midanix.ridemeter.screens.base.uistate.component.button.ButtonTextSize
import midanix.ridemeter.screens.base.uistate.component.optionitem.OptionItemState
import midanix.ridemeter.screens.base.uistate.component.optionitem.OptionItemType
import midanix.ridemeter.screens.ridingv2.RidingRepositoryV2
import midanix.ridemeter.screens.ridingv2.ScheduledRidingRepository
import midanix.ridemeter.screens.ridingv2.bottomsheet.RidingSheetViewModel
import midanix.ridemeter.screens.ridingv2.sdknavigation.SdkNavigationViewEffect

/**
 * ViewModel for the Scheduled Riding bottom sheet content.
 * Extends RidingSheetViewModel and handles scheduled-specific UI.
 */
class ScheduledRidingSheetViewModel(
    ridingRepositoryV2: RidingRepositoryV2,
    private val scheduledRideRepository: ScheduledRideRepository,
    placeHistoryItemRepository: PlaceHistoryItemRepository,
    subscriptionRepository: SubscriptionRepository,
    private val profileRepository: ProfileRepository,
    private val fleetRepository: midanix.ridemeter.repository.FleetRepository,
) : RidingSheetViewModel(
    ridingRepositoryV2,
    placeHistoryItemRepository,
    subscriptionRepository
) {

    /**
     * Casts the base class's repository on every access and throws ClassCastException if it is not
     * a ScheduledRidingRepository. The Factory passes ScheduledRidingRepository.getInstance() as
     * ridingRepositoryV2, so the cast holds for instances the Factory builds.
     */
    internal val scheduledRidingRepository get() = ridingRepository as ScheduledRidingRepository

    override val testTag = "scheduled_riding_sheet"

    /**
     * Only getPrimaryLoadingState writes this flag, and nothing in this class resets it. Once the
     * sheet has shown content, a later null ride or missing trip still yields SUCCESS, not a
     * loading spinner.
     */
    private var hasInitiallyLoaded = false
    /**
     * maybeSetNavigationActive sets this on the first qualifying emission for a ride. The ride-ID
     * watcher in initialize clears it when the ride ID moves away from a non-null value, so
     * navigation is turned on at most once per ride.
     */
    private var hasSetNavigationActive = false

    // State flag for CTA tap processing
    private val isCtaActionProcessing = MutableStateFlow(false)

    // State flag for a failed fleet engine trip refresh
    private val isRefreshFleetEngineTripError = MutableStateFlow(false)

    /**
     * Each call launches two new collectors in viewModelScope: the combined state builder and the
     * ride-ID watcher. Both run until the view model is cleared, so this is expected to run once
     * per instance.
     */
    override fun initialize() {
        super.initialize()

        // Combine repository flows with loading/processing states
        combine(
            scheduledRidingRepository.scheduledRide,
            scheduledRidingRepository.fleetEngineTrip,
            isCtaActionProcessing,
            isRefreshFleetEngineTripError,
            ridingRepository.isNavigationActive,
            fleetRepository.fleet,
        ) { scheduledRide, fleetEngineTrip, isCtaActionProcessing, _isRefreshFleetEngineTripError, isNavigationActive, fleet ->
            // Reflect the processing state on the CTA buttons
            updateUiState {
                // This runs on every emission, even while a CTA action is processing. It flips
                // isLoading on the buttons that already exist without rebuilding them, so the
                // spinner shows while the rest of the state stays frozen.
                it.copy(
                    ctaButtons =
                        it.ctaButtons
                            .map { it.copy(isLoading = isCtaActionProcessing) }
                )
            }

            // If CTA action is processing, don't update any values
            if (isCtaActionProcessing) return@combine

            // Use the passed flows for reactive updates
            updateUiState {
                // The full rebuild runs only when no CTA action is in flight. Rides or trips
                // stored mid-action (for example by setScheduledRide after a claim) show up once
                // onCtaClicked resets isCtaActionProcessing to false, and that flag is one of the
                // inputs to this block.
                it.copy(
                    // Loading state
                    primaryLoadingState = getPrimaryLoadingState(scheduledRide, fleetEngineTrip),

                    isTimeAndDistanceRowVisible = !isNavigationActive && scheduledRide.isRideInProgress,

                    // Overlay header when assigned to another driver
                    overlayText = getOverlayText(
                        isAssignedToDifferentDriver = scheduledRide.isAssignedToDifferentDriver(),
                    ),

                    title = getStepTitle(
                        rideStatus = scheduledRide?.status,
                        fleetEngineTrip = fleetEngineTrip,
                        isUnassigned = scheduledRide.isUnassigned,
                    ) ?: StringWrapper.fromString(""),
                    subtitle = getStepSubtitle(scheduledRide = scheduledRide) ?: StringWrapper.fromString(""),
                    headerRightText = if (!scheduledRide.isRideInProgress) {
                        // Outside the in-progress state the header shows the total cost, or an
                        // empty string when getFormattedTotalCost finds no preview or currency.
                        // During a ride the header is null and the cost moves into
                        // formattedScheduledRideTimeWithCost instead, because
                        // getFormattedScheduledTimeWithCost appends it only when isRideInProgress
                        // holds.
                        StringWrapper.fromString(getFormattedTotalCost(scheduledRide) ?: "")
                    } else {
                        null
                    },

                    formattedScheduledRideTimeWithCost = getFormattedScheduledTimeWithCost(scheduledRide),

                    // Zone 4: Action Zone
                    optionItems = getScheduledOptionItems(scheduledRide = scheduledRide, fleet = fleet),
                    ctaButtons = buildList {
                        // A null from getCtaText leaves out the primary button entirely. For a
                        // COMPLETED ride getCtaText returns null, so the list holds only the
                        // secondary View Trip Options button. For a CANCELED ride the list is
                        // empty.
                        getCtaText(
                            rideStatus = scheduledRide?.status,
                            fleetEngineTrip = fleetEngineTrip,
                            isUnassigned = scheduledRide.isUnassigned,
                        )?.let { ctaText ->
                            add(
                                ButtonState(
                                    testTag = getCtaTestTag(ctaText),
                                    text = ctaText,
                                    isLoading = isCtaActionProcessing,
                                    style = MeterButtonStyle.Primary,
                                    textSize = ButtonTextSize.LARGE,
                                    onClick = { onCtaClicked() },
                                )
                            )
                        }
                        // If ride is completed, show "View Trip Options" button
                        if (scheduledRide?.status == RideStatus.COMPLETED) {
                            // Only COMPLETED adds this button. A canceled ride gets no
                            // trip-options entry here, even though onViewTripOptionsClicked would
                            // accept any ride that has a fleet_engine_trip_id.
                            add(
                                ButtonState(
                                    testTag = "view_trip_options_button",
                                    text = StringWrapper.fromResource(R.string.view_trip_options),
                                    style = MeterButtonStyle.Secondary,
                                    textSize = ButtonTextSize.LARGE,
                                    onClick = { onViewTripOptionsClicked() },
                                )
                            )
                        }
                    },
                )
            }

            // Automatic navigation activation goes through this base-class gate. When the gate
            // skips the block, this emission leaves isNavigationActive unchanged.
            executeIfMeterProEnabled {
                // Set navigation active based on ride status
                maybeSetNavigationActive(scheduledRide)
            }

            // This runs on every non-processing emission. A null ride or a missing trip preview
            // clears the stops and the current index rather than keeping the old ones.
            updateNavigationStopsAndCurrentStop(scheduledRide, fleetEngineTrip)
        }.launchIn(viewModelScope)

        // Listen to repository state changes
        viewModelScope.launch {
            // Holds the ride ID across emissions of this collector only. Example: null→"r1" leaves
            // the flag alone because the previous ID was null. "r1"→"r2" resets it, and "r1"→null
            // resets it. A following null→"r3" does not reset it again, since it is already clear.
            var lastScheduledRideId: String? = null
            // One mutable holder is created per collector and handed to trackPreviousRide on every
            // emission. Whatever trackPreviousRide stores in its element survives from one
            // emission to the next.
            val previousRideId = Ref.ObjectRef<String?>()
            // collectLatest cancels the previous block if it is still suspended when a new ride
            // arrives, so only the newest ride finishes its trackPreviousRide call.
            scheduledRidingRepository.scheduledRide.collectLatest { scheduledRide ->
                // Reset navigation active state if ride ID changes
                if (lastScheduledRideId != scheduledRide?.id) {
                    // This keeps the first non-null ride from counting as a change. The navigation
                    // flag is cleared only when a previously seen ride is replaced or removed.
                    if (lastScheduledRideId != null) {
                        hasSetNavigationActive = false
                    }
                    lastScheduledRideId = scheduledRide?.id
                }

                // The message strip follows isUnassigned on its own schedule, separate from the
                // combined rebuild, so it updates even while a CTA action is processing. A null
                // ride hides it.
                updateUiState {
                    it.copy(
                        // ApplicationState message strip (show when ride is unassigned)
                        showErrorMessageStrip = scheduledRide?.isUnassigned ?: false,
                    )
                }
                trackPreviousRide(scheduledRide, previousRideId, this@ScheduledRidingSheetViewModel)
            }
        }
    }

    /**
     * Returns a header overlay only when isAssignedToDifferentDriver is true. That excludes null
     * rides and rides with a blank assigned driver ID.
     */
    private fun getOverlayText(isAssignedToDifferentDriver: Boolean): StringWrapper? {
        if (isAssignedToDifferentDriver) return StringWrapper.fromResource(R.string.assigned_to_another_driver)
        return null
    }

    /**
     * isUnassigned is tested before status, so an unassigned ride always reads claim_ride.
     * getCtaText instead checks COMPLETED and CANCELED first. For an unassigned completed ride the
     * title is claim_ride while no CTA button is shown.
     */
    private fun getStepTitle(
        rideStatus: RideStatus?,
        fleetEngineTrip: FleetEngineTrip?,
        isUnassigned: Boolean
    ): StringWrapper? =
        when {
            isUnassigned -> StringWrapper.fromResource(R.string.claim_ride)
            else -> when (rideStatus) {
                // All three pre-start statuses share the start_ride title. onCtaClicked sends
                // these same three to startScheduledRide.
                RideStatus.PENDING, RideStatus.PENDING_PAYMENT, RideStatus.CONFIRMED -> StringWrapper.fromResource(R.string.start_ride)
                RideStatus.IN_PROGRESS -> {
                    // For an in-progress ride the title follows the FleetEngine trip status rather
                    // than the ride status. A trip still in NEW therefore reads start_ride, like a
                    // ride that has not started.
                    val tripStatus = FleetEngineTripStatus.fromString(fleetEngineTrip?.tripStatus)
                    when (tripStatus) {
                        FleetEngineTripStatus.NEW -> StringWrapper.fromResource(R.string.start_ride)
                        FleetEngineTripStatus.ENROUTE_TO_PICKUP -> StringWrapper.fromResource(R.string.step_drive_to_pickup)
                        FleetEngineTripStatus.ARRIVED_AT_PICKUP -> StringWrapper.fromResource(R.string.step_pick_up_passenger)
                        FleetEngineTripStatus.ENROUTE_TO_INTERMEDIATE_DESTINATION -> StringWrapper.fromResource(R.string.step_drive_to_next_stop)
                        FleetEngineTripStatus.ARRIVED_AT_INTERMEDIATE_DESTINATION -> StringWrapper.fromResource(R.string.step_wait_at_stop)
                        FleetEngineTripStatus.ENROUTE_TO_DROPOFF -> StringWrapper.fromResource(R.string.step_drive_to_dropoff)
                        FleetEngineTripStatus.COMPLETE -> StringWrapper.fromResource(R.string.step_trip_completed)
                        FleetEngineTripStatus.CANCELED -> StringWrapper.fromResource(R.string.step_trip_canceled)
                        // An unrecognised trip status gives an empty title, not null, so the
                        // caller's empty-string fallback is not what blanks it.
                        FleetEngineTripStatus.UNKNOWN -> StringWrapper.fromString("")
                    }
                }
                // These ride statuses win regardless of the trip. A COMPLETED ride reads
                // step_trip_completed even if the last trip fetched is stale.
                RideStatus.COMPLETED -> StringWrapper.fromResource(R.string.step_trip_completed)
                RideStatus.CANCELED -> StringWrapper.fromResource(R.string.step_trip_canceled)
                else -> StringWrapper.fromString("")
            }
        }

    /**
     * Joins the rider's first and last name and drops blank parts, so no stray space appears.
     * Example: first "X", last "" gives "X". First "" and last "Y" gives "Y". Both present gives
     * "X Y". No rider gives "". Non-blank parts are used as given, untrimmed.
     */
    private fun getStepSubtitle(scheduledRide: ScheduledRide?): StringWrapper? {
        val firstName = scheduledRide?.rider?.first_name ?: ""
        val lastName = scheduledRide?.rider?.last_name ?: ""
        val fullName = if (firstName.isBlank() && lastName.isBlank()) {
            ""
        } else if (firstName.isBlank()) {
            lastName
        } else if (lastName.isBlank()) {
            firstName
        } else {
            "$firstName $lastName"
        }

        return StringWrapper.fromString(fullName)
    }

    /**
     * Returns null when the ride, its trip preview or the fare's currency code is missing. A
     * preview with a currency but no receipt total formats amount 0L, so the header shows a zero
     * amount rather than nothing.
     */
    private fun getFormattedTotalCost(scheduledRide: ScheduledRide?): String? {
        val preview = scheduledRide?.trip_preview ?: return null

        val currencyCode = preview.fare_info.currencyCode ?: return null
        // unitAmount goes to CurrencyAmount unchanged as a Long. How it maps to major units is
        // left to CurrencyAmount.format.
        val amount = preview.receipt_info?.total?.unitAmount ?: 0L

        return CurrencyAmount(amount, currencyCode).format()
    }

    /**
     * Turns the preview's scheduled_time into local display text. It returns null when the value
     * is absent or empty, the formatted text when Instant.parse accepts it, and the raw string
     * otherwise.
     */
    private fun getFormattedScheduledTime(scheduledRide: ScheduledRide?): String? {
        val scheduledTime = scheduledRide?.trip_preview?.scheduled_time

        // Determine the display text
        return if (scheduledTime.isNullOrEmpty()) {
            null
        } else {
            // Parse ISO string and format it
            try {
                // Instant.parse accepts ISO-8601 instants with a zone designator. A plain local
                // date-time without offset throws here and falls back to the raw string below.
                val instant = Instant.parse(scheduledTime)
                // Converts using the device's current default zone, so the same ride shows
                // different clock times on devices set to different zones.
                val localDateTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault())
                // The pattern gives an abbreviated month, day, four-digit year, the literal "at",
                // then 12-hour time with an AM/PM marker. Month names and the marker come from the
                // default locale.
                val formatter = DateTimeFormatter.ofPattern("MMM d, yyyy 'at' h:mm a")
                localDateTime.format(formatter)
            } catch (e: Exception) {
                // Fallback to raw string if parsing fails
                scheduledTime
            }
        }
    }

    /**
     * Adds the cost to the time only while the ride is in progress, joined by a bullet. Example:
     * time "T" and cost "C" give "T • C". With no cost it is just "T". Any ride not in progress
     * gets "T" alone, because the header shows the cost then.
     */
    private fun getFormattedScheduledTimeWithCost(scheduledRide: ScheduledRide?): String? {
        val formattedScheduledTime = getFormattedScheduledTime(scheduledRide) ?: return null

        return if (scheduledRide.isRideInProgress) {
            val formattedCost = getFormattedTotalCost(scheduledRide)
            if (formattedCost != null) {
                "$formattedScheduledTime \u2022 $formattedCost"
            } else {
                formattedScheduledTime
            }
        } else {
            formattedScheduledTime
        }
    }

    /**
     * A one-way latch that also has a side effect: the first SUCCESS sets hasInitiallyLoaded.
     * Example: ride null gives LOADING. Then IN_PROGRESS with no trip gives LOADING. The trip
     * arrives and gives SUCCESS. From then on every call returns SUCCESS at once. Non-in-progress
     * rides reach SUCCESS on their first non-null value.
     */
    private fun getPrimaryLoadingState(
        scheduledRide: ScheduledRide?,
        fleetEngineTrip: FleetEngineTrip?
    ): LoadingState {
        // Once we've loaded at least once, never show loading again
        if (hasInitiallyLoaded) return LoadingState.SUCCESS

        // Ensure we have a scheduled ride before attempting to show the trip
        if (scheduledRide == null) {
            // With no ride yet there is nothing to show, so the sheet stays in LOADING until the
            // repository provides one.
            return LoadingState.LOADING
        }

        // Only IN_PROGRESS waits for the FleetEngine trip, since its title, CTA and current stop
        // all depend on tripStatus. Other statuses render from the ride alone.
        val loadingState = if (scheduledRide.status == RideStatus.IN_PROGRESS) {
            // For in-progress rides, wait until we have both scheduled ride and FleetEngine trip data
            if (fleetEngineTrip != null) {
                LoadingState.SUCCESS
            } else {
                LoadingState.LOADING
            }
        } else {
            LoadingState.SUCCESS
        }

        // Mark as initially loaded when we reach success state
        if (loadingState == LoadingState.SUCCESS) {
            // Setting the latch here means a later gap in data, such as the trip briefly going
            // null, never brings the spinner back.
            hasInitiallyLoaded = true
        }

        return loadingState
    }

    /**
     * Builds the stop list in a fixed order: origin, then waypoints in list order, then
     * destination. Its size is therefore the waypoint count plus 2, and waypoint k sits at index
     * k+1, which getCurrentStopIndex relies on. Origin and destination IDs embed the ride ID. A
     * waypoint ID uses its place_id, or the current time in milliseconds when place_id is absent,
     * so such IDs change on every rebuild.
     */
    private fun updateNavigationStopsAndCurrentStop(
        scheduledRide: ScheduledRide?,
        fleetEngineTrip: FleetEngineTrip?
    ) {
        val tripPreview = scheduledRide?.trip_preview

        // Without a ride or a trip preview there are no coordinates to build from. Both repository
        // values are cleared so navigation does not keep the previous ride's stops.
        if (scheduledRide == null || tripPreview == null) {
            ridingRepository.setNavigationStops(emptyList())
            ridingRepository.setCurrentStopIndex(null)
            return
        }

        // Convert to PlaceHistoryItems
        val navigationStops: MutableList<PlaceHistoryItem> = mutableListOf()

        // Origin
        tripPreview.origin.let { origin ->
            navigationStops.add(
                PlaceHistoryItem(
                    id = "origin_${scheduledRide.id}",
                    name = origin.name ?: "Origin",
                    placeID = origin.place_id,
                    coordinate = ApiService.LatLng(origin.lat_lng.latitude, origin.lat_lng.longitude),
                    formattedAddress = origin.address
                )
            )
        }

        // Waypoints
        tripPreview.waypoints?.forEach { waypoint ->
            navigationStops.add(
                PlaceHistoryItem(
                    id = "waypoint_${waypoint.place_id ?: System.currentTimeMillis()}",
                    name = waypoint.name ?: "Waypoint",
                    placeID = waypoint.place_id,
                    coordinate = ApiService.LatLng(waypoint.lat_lng.latitude, waypoint.lat_lng.longitude),
                    formattedAddress = waypoint.address
                )
            )
        }

        // Destination
        tripPreview.destination.let { destination ->
            navigationStops.add(
                PlaceHistoryItem(
                    id = "destination_${scheduledRide.id}",
                    name = destination.name ?: "Destination",
                    placeID = destination.place_id,
                    coordinate = ApiService.LatLng(destination.lat_lng.latitude, destination.lat_lng.longitude),
                    formattedAddress = destination.address
                )
            )
        }

        // Set the navigation stops in the repository
        val currentStopIndex = getCurrentStopIndex(
            rideStatus = scheduledRide.status,
            fleetEngineTrip = fleetEngineTrip,
            totalSteps = navigationStops.size
        )

        // The index was computed from this list's size, and the stops are stored before the index
        // so both describe the same list.
        ridingRepository.setNavigationStops(navigationStops)
        ridingRepository.setCurrentStopIndex(currentStopIndex)
    }

    /**
     * Calculates the current stop index based on trip status and waypoint progress.
     * The current stop index represents the next stop that needs to be reached.
     */
    private fun getCurrentStopIndex(
        rideStatus: RideStatus?,
        fleetEngineTrip: FleetEngineTrip?,
        totalSteps: Int
    ): Int? {
        // No stop is highlighted unless the ride is IN_PROGRESS and a trip is present. A pending
        // or completed ride gets null.
        if (rideStatus != RideStatus.IN_PROGRESS || fleetEngineTrip == null) {
            return null
        }

        val tripStatus = FleetEngineTripStatus.fromString(fleetEngineTrip.tripStatus)
        // A missing intermediateDestinationIndex counts as 0, which points at the first waypoint.
        val intermediateIndex = fleetEngineTrip.intermediateDestinationIndex ?: 0

        return when (tripStatus) {
            // Everything up to and including pickup points at index 0, the origin.
            FleetEngineTripStatus.NEW -> 0
            FleetEngineTripStatus.ENROUTE_TO_PICKUP -> 0
            FleetEngineTripStatus.ARRIVED_AT_PICKUP -> 0
            // The +1 skips the origin. Example: with two waypoints the list has 4 stops, and
            // intermediateDestinationIndex 1 gives stop 2, the second waypoint.
            FleetEngineTripStatus.ENROUTE_TO_INTERMEDIATE_DESTINATION -> intermediateIndex + 1
            FleetEngineTripStatus.ARRIVED_AT_INTERMEDIATE_DESTINATION -> intermediateIndex + 1
            // The last entry is the destination. Example: with no waypoints totalSteps is 2,
            // giving index 1. With two waypoints it gives index 3.
            FleetEngineTripStatus.ENROUTE_TO_DROPOFF -> totalSteps - 1
            FleetEngineTripStatus.COMPLETE -> totalSteps - 1
            // Canceled and unrecognised trips have no current stop, so the repository index
            // becomes null.
            FleetEngineTripStatus.CANCELED -> null
            FleetEngineTripStatus.UNKNOWN -> null
        }
    }

    /**
     * True is sent at most once per ride, guarded by hasSetNavigationActive. False is sent on
     * every emission where the condition fails. If navigation is switched off elsewhere while the
     * same ride is still in progress, the next emission does not turn it back on. A ride with a
     * blank assigned driver does not count as another driver's, so it can activate navigation.
     */
    private fun maybeSetNavigationActive(scheduledRide: ScheduledRide?) {
        val shouldSetActive = !scheduledRide.isAssignedToDifferentDriver() && scheduledRide?.status == RideStatus.IN_PROGRESS
        if (shouldSetActive) {
            if (!hasSetNavigationActive) {
                hasSetNavigationActive = true
                ridingRepository.setIsNavigationActive(true)
            }
        } else {
            ridingRepository.setIsNavigationActive(false)
        }
    }

    /**
     * Always returns seven items in a fixed order. CALL, CHAT and NAVIGATION_SETTINGS are always
     * enabled. Admins and owners may cancel any ride for which isRideCompletedOrCancelled is
     * false, including another driver's ride. Any other user may cancel only a ride assigned to
     * them while isRideInProgress holds.
     */
    private fun getScheduledOptionItems(scheduledRide: ScheduledRide?, fleet: ApiService.Fleet?): List<OptionItemState> {
        // Determine whether cancel should be enabled.
        val canCancelRide = if (isUserAdminOrOwner(fleet)) {
            // Allow cancel only if ride is not completed or cancelled
            !(scheduledRide.isRideCompletedOrCancelled)
        } else {
            // Allow cancel only if the ride is assigned to them and it is in progress
            scheduledRide.isAssignedToUser() && scheduledRide.isRideInProgress
        }

        return listOf(
            OptionItemState(
                type = OptionItemType.CALL,
                isEnabled = true
            ),
            OptionItemState(
                type = OptionItemType.CHAT,
                isEnabled = true
            ),
            OptionItemState(
                type = OptionItemType.CALENDAR,
                isEnabled = !scheduledRide.isUnassigned
            ),
            OptionItemState(
                type = OptionItemType.UNASSIGN_SCHEDULED,
                isEnabled = scheduledRide.isAssignedToUser() && scheduledRide?.status?.isUnassignAllowed == true
            ),
            OptionItemState(
                type = OptionItemType.CANCEL_SCHEDULED,
                isEnabled = canCancelRide
            ),
            OptionItemState(
                type = OptionItemType.COMPLETE_SCHEDULED,
                isEnabled = scheduledRide.isRideInProgress
            ),
            OptionItemState(
                type = OptionItemType.NAVIGATION_SETTINGS,
                isEnabled = true
            ),
        )
    }

    /**
     * Routes each tap to its handler. The handlers read the ride current at tap time and do not
     * re-check the isEnabled flags computed in getScheduledOptionItems. Any other option type is
     * ignored.
     */
    override fun onOptionItemClicked(optionType: OptionItemType) {
        when (optionType) {
            OptionItemType.CALL -> onCallClicked()
            OptionItemType.CHAT -> onChatClicked()
            OptionItemType.CALENDAR -> onAddToCalendarClicked()
            OptionItemType.UNASSIGN_SCHEDULED -> onUnassignClicked()
            OptionItemType.CANCEL_SCHEDULED -> onCancelClicked()
            OptionItemType.NAVIGATION_SETTINGS -> onNavigationSettingsClicked()
            OptionItemType.COMPLETE_SCHEDULED -> onCompleteRideClicked()
            else -> { /* Not applicable for scheduled rides */ }
        }
    }

    /**
     * Both CALL and CHAT long-presses copy the rider's phone number rather than calling or
     * texting.
     */
    override fun onOptionItemLongPressed(optionType: OptionItemType) {
        when (optionType) {
            OptionItemType.CALL -> onPhoneLongPress()
            OptionItemType.CHAT -> onPhoneLongPress()
            else -> { /* Not applicable for scheduled rides */ }
        }
    }

    /**
     * The analytics event is recorded before the null checks. A ride, rider or phone number that
     * is missing still counts as a click but sends no effect.
     */
    private fun onCallClicked() {
        analyticsRepository.track("scheduled_riding_call_clicked")
        scheduledRidingRepository.scheduledRide.value?.rider?.phone_number?.let { phone ->
            sendViewEffect(ScheduledRidingViewEffect.CallPhoneNumber(phone))
        }
    }

    private fun onChatClicked() {
        analyticsRepository.track("scheduled_riding_chat_clicked")
        scheduledRidingRepository.scheduledRide.value?.rider?.phone_number?.let { phone ->
            sendViewEffect(ScheduledRidingViewEffect.TextPhoneNumber(phone))
        }
    }

    private fun onPhoneLongPress() {
        analyticsRepository.track("scheduled_riding_phone_long_press")
        scheduledRidingRepository.scheduledRide.value?.rider?.phone_number?.let { phone ->
            sendViewEffect(ScheduledRidingViewEffect.CopyPhoneNumber(phone))
        }
    }

    /**
     * Passes the whole ride object to the calendar effect, not just its time, so the receiver can
     * take the fields it needs.
     */
    private fun onAddToCalendarClicked() {
        analyticsRepository.track("scheduled_riding_add_to_calendar_clicked")
        scheduledRidingRepository.scheduledRide.value?.let { ride ->
            sendViewEffect(ScheduledRidingViewEffect.AddToCalendar(ride))
        }
    }

    /**
     * This only opens the confirmation dialog. Confirming calls performUnassign, while both the
     * dismiss button and an outside dismiss just close it.
     */
    private fun onUnassignClicked() {
        analyticsRepository.track("scheduled_riding_unassign_clicked")

        // Show unassign confirmation dialog
        updateUiState {
            it.copy(
                generalAlertDialog = GeneralAlertDialog(
                    titleRes = R.string.unassign_ride,
                    messageRes = R.string.unassign_ride_confirmation,
                    isConfirmButtonVisible = true,
                    onConfirmButtonTapped = ::performUnassign,
                    confirmButtonStringRes = R.string.unassign,
                    isDismissButtonVisible = true,
                    onDismissButtonTapped = ::dismissGeneralAlertDialog,
                    onDismissRequest = ::dismissGeneralAlertDialog,
                    testTag = "scheduled_riding_unassign_confirmation_dialog"
                )
            )
        }
    }

    /**
     * Reads the ride when the user confirms, not when the dialog opened. If it has become null,
     * the dialog just closes. Before the request it disables both buttons and shows the spinner,
     * so the dialog cannot be confirmed or closed from its buttons until the call ends. Every
     * outcome closes the dialog.
     */
    internal fun performUnassign() {
        val ride = scheduledRidingRepository.scheduledRide.value
        if (ride == null) {
            dismissGeneralAlertDialog()
            return
        }

        // Set OK button progress to true
        updateUiState {
            // Safe-call copy: if no dialog is showing, generalAlertDialog stays null rather than a
            // new dialog being created.
            it.copy(
                generalAlertDialog = it.generalAlertDialog?.copy(
                    isLoadingSpinnerVisible = true,
                    isConfirmButtonEnabled = false,
                    isDismissButtonEnabled = false
                )
            )
        }

        viewModelScope.launch {
            try {
                // On success the returned ride replaces the repository's ride. The combined state
                // builder and the ride-ID watcher then pick up the new assignment without a
                // separate fetch.
                val result = scheduledRideRepository.unassignScheduledRide(ride.id)

                if (result != null) {
                    analyticsRepository.track("scheduled_riding_unassign_success")
                    scheduledRidingRepository.setScheduledRide(result)
                    dismissGeneralAlertDialog()

                    // Show success toast
                    sendViewEffect(
                        BaseViewEffect.ShowToast(
                            message = StringWrapper.fromResource(R.string.ride_unassigned)
                        )
                    )
                } else {
                    // A null result and an exception both close the dialog with no toast. Only
                    // analytics, and for exceptions a log entry, record the failure.
                    analyticsRepository.track("scheduled_riding_unassign_failed")
                    dismissGeneralAlertDialog()
                }
            } catch (e: Exception) {
                analyticsRepository.track("scheduled_riding_unassign_error")
                SentryLogger.e("Error unassigning scheduled ride: ${e.message}")
                dismissGeneralAlertDialog()
            }
        }
    }

    private fun onCancelClicked() {
        analyticsRepository.track("scheduled_riding_cancel_clicked")
        // Show cancel confirmation dialog
        updateUiState {
            it.copy(
                generalAlertDialog = GeneralAlertDialog(
                    titleRes = R.string.cancel_ride,
                    messageRes = R.string.cancel_ride_confirmation,
                    isConfirmButtonVisible = true,
                    onConfirmButtonTapped = ::performCancel,
                    confirmButtonStringRes = R.string.cancel_ride,
                    isDismissButtonVisible = true,
                    onDismissButtonTapped = ::dismissGeneralAlertDialog,
                    onDismissRequest = ::dismissGeneralAlertDialog,
                    testTag = "scheduled_riding_cancel_confirmation_dialog"
                )
            )
        }
    }

    /**
     * Follows the same dialog-lock pattern as performUnassign. On success it does not store a
     * returned ride. Instead it closes the dialog, sends the toast and then leaves the screen via
     * navigateBack.
     */
    internal fun performCancel() {
        val ride = scheduledRidingRepository.scheduledRide.value
        if (ride == null) {
            dismissGeneralAlertDialog()
            return
        }

        // Set OK button progress to true
        updateUiState {
            it.copy(
                generalAlertDialog = it.generalAlertDialog?.copy(
                    isLoadingSpinnerVisible = true,
                    isConfirmButtonEnabled = false,
                    isDismissButtonEnabled = false
                )
            )
        }

        viewModelScope.launch {
            try {
                val result = scheduledRideRepository.cancelScheduledRide(ride.id)

                if (result != null) {
                    analyticsRepository.track("scheduled_riding_cancel_success")
                    dismissGeneralAlertDialog()

                    // Show success toast
                    sendViewEffect(
                        BaseViewEffect.ShowToast(
                            message = StringWrapper.fromResource(R.string.ride_cancelled)
                        )
                    )
                    // The toast is sent before navigating back, and the sheet exits without
                    // putting the canceled ride into the repository.
                    navigateBack()
                } else {
                    analyticsRepository.track("scheduled_riding_cancel_failed")
                    dismissGeneralAlertDialog()
                }
            } catch (e: Exception) {
                analyticsRepository.track("scheduled_riding_cancel_error")
                SentryLogger.e("Error canceling scheduled ride: ${e.message}")
                dismissGeneralAlertDialog()
            }
        }
    }

    /**
     * Completion from the options menu always goes through a confirmation dialog. The CTA path
     * calls completeRide directly with fromDialog false.
     */
    private fun onCompleteRideClicked() {
        analyticsRepository.track("scheduled_ride_complete_option_clicked")
        showConfirmCompleteDialog()
    }

    /**
     * completeRide is a suspend function and the dialog callback is a plain lambda, so the confirm
     * handler launches it in viewModelScope. The dismiss button uses the cancel label, unlike the
     * unassign and cancel dialogs.
     */
    private fun showConfirmCompleteDialog() {
        // Show confirmation dialog
        updateUiState {
            it.copy(
                generalAlertDialog = GeneralAlertDialog(
                    titleRes = R.string.complete_ride,
                    messageRes = R.string.complete_ride_confirmation,
                    isConfirmButtonVisible = true,
                    onConfirmButtonTapped = {
                        viewModelScope.launch {
                            completeRide(fromDialog = true)
                        }
                    },
                    confirmButtonStringRes = R.string.complete_ride,
                    isDismissButtonVisible = true,
                    onDismissButtonTapped = ::dismissGeneralAlertDialog,
                    dismissButtonStringRes = R.string.cancel,
                    onDismissRequest = ::dismissGeneralAlertDialog,
                    testTag = "scheduled_riding_complete_confirmation_dialog"
                )
            )
        }
    }

    /**
     * fromDialog decides only whether the dialog is locked and later closed. The CTA path passes
     * false and relies on isCtaActionProcessing instead. On success the returned ride is stored
     * first, the trip is refreshed, and the screen navigates only when the response carries a
     * trip_id. A null response or a null scheduled_ride shows a retry toast.
     */
    internal suspend fun completeRide(fromDialog: Boolean = false) {
        val ride = scheduledRidingRepository.scheduledRide.value ?: run {
            if (fromDialog) dismissGeneralAlertDialog()
            return
        }

        if (fromDialog) {
            // Set OK button progress to true
            updateUiState {
                it.copy(
                    generalAlertDialog = it.generalAlertDialog?.copy(
                        isLoadingSpinnerVisible = true,
                        isConfirmButtonEnabled = false,
                        isDismissButtonEnabled = false
                    )
                )
            }
        }

        try {
            // completeScheduledRide returns a wrapper. Both the wrapper and its scheduled_ride
            // must be present, because the ride is stored and trip_id is read from the same
            // response.
            val completeScheduledRideResponse = scheduledRideRepository.completeScheduledRide(ride.id)
            val scheduledRide = completeScheduledRideResponse?.scheduled_ride

            if (completeScheduledRideResponse == null || scheduledRide == null) {
                if (fromDialog) dismissGeneralAlertDialog()
                sendViewEffect(
                    BaseViewEffect.ShowToast(
                        message = StringWrapper.fromResource(R.string.network_error_try_again)
                    )
                )
                return
            }

            // The ride is stored before the trip refresh so the sheet shows the completed ride
            // even if the refresh fails. A refresh that returns false only sets
            // isRefreshFleetEngineTripError. One that throws lands in the catch below and shows
            // the retry toast even though the ride was stored.
            scheduledRidingRepository.setScheduledRide(scheduledRide)
            analyticsRepository.track("scheduled_ride_completed")
            refreshFleetEngineTripWithErrorHandling(ride.id)
            if (fromDialog) dismissGeneralAlertDialog()

            // Navigate to trip overview screen with tripId, isCompleting flag, and SCHEDULED mode
            completeScheduledRideResponse.trip_id?.let { tripId ->
                navigateToRoute(
                    TripOptionsScreenRoute(
                        trip = tripId,
                        shouldNavigateToTabsAfterClose = true,
                        ridingMode = midanix.ridemeter.models.RidingMode.SCHEDULED
                    )
                )
            }
        } catch (e: Exception) {
            SentryLogger.e("Error completing scheduled ride: ${e.message}")
            if (fromDialog) dismissGeneralAlertDialog()
            sendViewEffect(
                BaseViewEffect.ShowToast(
                    message = StringWrapper.fromResource(R.string.network_error_try_again)
                )
            )
        }
    }

    /**
     * Maps CTA text to appropriate test tag.
     */
    private fun getCtaTestTag(ctaText: StringWrapper): String {
        // Matching depends on StringWrapper equality between two fromResource values with the same
        // resource ID. Every label getCtaText can return appears in this list, and anything else
        // gets cta_button.
        return when (ctaText) {
            StringWrapper.fromResource(R.string.claim_ride) -> "claim_ride_button"
            StringWrapper.fromResource(R.string.start_ride) -> "start_ride_button"
            StringWrapper.fromResource(R.string.start_trip) -> "start_trip_button"
            StringWrapper.fromResource(R.string.arrived) -> "arrived_button"
            StringWrapper.fromResource(R.string.pick_up) -> "pick_up_button"
            StringWrapper.fromResource(R.string.continue_trip) -> "continue_trip_button"
            StringWrapper.fromResource(R.string.drop_off_action) -> "drop_off_button"
            else -> "cta_button" // fallback
        }
    }

    /**
     * COMPLETED and CANCELED are checked before isUnassigned, so finished rides never offer a
     * claim. Each in-progress label names the action the next tap sends via getNextTripStatus. NEW
     * is start_trip, sending enroute to pickup. ENROUTE_TO_PICKUP is arrived, sending
     * arrivedAtPickup. ARRIVED_AT_PICKUP is pick_up, sending pickedUp.
     * ARRIVED_AT_INTERMEDIATE_DESTINATION is continue_trip, sending departedIntermediate.
     * ENROUTE_TO_DROPOFF is drop_off, which completes the ride.
     */
    private fun getCtaText(
        rideStatus: RideStatus?,
        fleetEngineTrip: FleetEngineTrip?,
        isUnassigned: Boolean
    ): StringWrapper? =
        when {
            rideStatus == RideStatus.COMPLETED || rideStatus == RideStatus.CANCELED -> null // No CTA for completed or cancelled rides
            isUnassigned -> StringWrapper.fromResource(R.string.claim_ride)
            else -> when (rideStatus) {
                RideStatus.PENDING, RideStatus.PENDING_PAYMENT, RideStatus.CONFIRMED -> StringWrapper.fromResource(R.string.start_ride)
                RideStatus.IN_PROGRESS -> {
                    val tripStatus = FleetEngineTripStatus.fromString(fleetEngineTrip?.tripStatus)
                    when (tripStatus) {
                        FleetEngineTripStatus.NEW -> StringWrapper.fromResource(R.string.start_trip)
                        FleetEngineTripStatus.ENROUTE_TO_PICKUP -> StringWrapper.fromResource(R.string.arrived)
                        FleetEngineTripStatus.ARRIVED_AT_PICKUP -> StringWrapper.fromResource(R.string.pick_up)
                        FleetEngineTripStatus.ENROUTE_TO_INTERMEDIATE_DESTINATION -> StringWrapper.fromResource(R.string.arrived)
                        FleetEngineTripStatus.ARRIVED_AT_INTERMEDIATE_DESTINATION -> StringWrapper.fromResource(R.string.continue_trip)
                        FleetEngineTripStatus.ENROUTE_TO_DROPOFF -> StringWrapper.fromResource(R.string.drop_off_action)
                        // No button at trip COMPLETE, because getNextTripStatus has no step after
                        // it. Completion is instead sent from the ENROUTE_TO_DROPOFF tap.
                        FleetEngineTripStatus.COMPLETE -> null // No CTA when trip is complete
                        FleetEngineTripStatus.CANCELED -> null // No CTA when trip is canceled
                        FleetEngineTripStatus.UNKNOWN -> null // No CTA for unknown state
                    }
                }
                else -> null // No CTA for other states
            }
        }

    /**
     * Handles CTA button clicks for scheduled rides.
     * - For unassigned rides: Claims the ride first
     * - For other rides: Progressive trip status actions
     */
    fun onCtaClicked() {
        // The ride and trip are read once with first(), so this run acts on the values current at
        // tap time. Changes that arrive during the request are not seen by this run. Setting
        // isCtaActionProcessing freezes the rest of the sheet's state until the finally block
        // clears it.
        viewModelScope.launch {
            // Capture initial state
            val scheduledRide = scheduledRidingRepository.scheduledRide.first()
            val fleetEngineTrip = scheduledRidingRepository.fleetEngineTrip.first()

            // Set loading state - will propagate to UI via combine block
            isCtaActionProcessing.value = true

            // The finally block clears isCtaActionProcessing on every path, including failures
            // caught by the inner handlers, uncaught exceptions and coroutine cancellation, so the
            // buttons cannot stay stuck loading.
            try {
                // Claiming takes precedence over any status-based action. On success the accepted
                // ride replaces the repository's ride. A null result or an exception shows the
                // retry toast and leaves the ride unassigned.
                if (scheduledRide.isUnassigned && scheduledRide != null) {
                    analyticsRepository.track("scheduled_ride_claim_clicked")
                    try {
                        val result = scheduledRideRepository.acceptScheduledRide(scheduledRide.id)

                        if (result != null) {
                            analyticsRepository.track("scheduled_ride_claimed_success")
                            SentryLogger.d("Scheduled ride claimed successfully: ${scheduledRide.id}")
                            scheduledRidingRepository.setScheduledRide(result)
                        } else {
                            analyticsRepository.track("scheduled_ride_claimed_failed")
                            SentryLogger.e("Failed to claim scheduled ride: ${scheduledRide.id}")
                            sendViewEffect(
                                BaseViewEffect.ShowToast(
                                    message = StringWrapper.fromResource(R.string.network_error_try_again)
                                )
                            )
                        }
                    } catch (e: Exception) {
                        analyticsRepository.track("scheduled_ride_claimed_error")
                        SentryLogger.e("Error claiming scheduled ride: ${e.message}")
                        sendViewEffect(
                            BaseViewEffect.ShowToast(
                                message = StringWrapper.fromResource(R.string.network_error_try_again)
                            )
                        )
                    }
                } else {
                    // For non-claim rides, handle the action first, then stop loading
                    when (scheduledRide?.status) {
                        // Starting stores the returned ride first, then refreshes the FleetEngine
                        // trip. Once the ride is IN_PROGRESS, title, CTA and current stop can read
                        // a tripStatus.
                        RideStatus.PENDING, RideStatus.PENDING_PAYMENT, RideStatus.CONFIRMED -> {
                            // Start the ride when it's in pending, pending payment, or confirmed state
                            scheduledRide?.let { ride ->
                                try {
                                    val result = scheduledRideRepository.startScheduledRide(ride.id)

                                    if (result != null) {
                                        scheduledRidingRepository.setScheduledRide(result)
                                        analyticsRepository.track("scheduled_ride_started")
                                        refreshFleetEngineTripWithErrorHandling(ride.id)
                                        SentryLogger.d("Scheduled ride started successfully: ${ride.id}")
                                    } else {
                                        SentryLogger.e("Failed to start scheduled ride: ${ride.id}")
                                        sendViewEffect(
                                            BaseViewEffect.ShowToast(
                                                message = StringWrapper.fromResource(R.string.network_error_try_again)
                                            )
                                        )
                                    }
                                } catch (e: Exception) {
                                    SentryLogger.e("Error starting scheduled ride: ${e.message}")
                                    sendViewEffect(
                                        BaseViewEffect.ShowToast(
                                            message = StringWrapper.fromResource(R.string.network_error_try_again)
                                        )
                                    )
                                }
                            }
                        }
                        // Each tap sends exactly one step, chosen from the trip status captured at
                        // tap time. After a successful call the trip is refreshed, and that
                        // refreshed tripStatus decides the next label and the next tap's step.
                        // Example: ARRIVED_AT_PICKUP maps to next
                        // ENROUTE_TO_INTERMEDIATE_DESTINATION, which calls pickedUp.
                        RideStatus.IN_PROGRESS -> {
                            // Handle progressive trip status actions
                            scheduledRide?.let { ride ->
                                when (getNextTripStatus(fleetEngineTrip?.tripStatus)) {
                                    // From NEW, the only step is reporting the driver en route to
                                    // pickup. A null response shows the retry toast without
                                    // logging, while an exception logs and shows it.
                                    FleetEngineTripStatus.ENROUTE_TO_PICKUP -> {
                                        try {
                                            val response = scheduledRidingRepository.enrouteToPickup(ride.id)
                                            if (response != null) {
                                                analyticsRepository.track("scheduled_ride_enroute_to_pickup")
                                                refreshFleetEngineTripWithErrorHandling(ride.id)
                                            } else {
                                                sendViewEffect(
                                                    BaseViewEffect.ShowToast(
                                                        message = StringWrapper.fromResource(R.string.network_error_try_again)
                                                    )
                                                )
                                            }
                                        } catch (e: Exception) {
                                            SentryLogger.e("Error setting enroute to pickup: ${e.message}")
                                            sendViewEffect(
                                                BaseViewEffect.ShowToast(
                                                    message = StringWrapper.fromResource(R.string.network_error_try_again)
                                                )
                                            )
                                        }
                                    }
                                    // Reached when the captured trip status is ENROUTE_TO_PICKUP,
                                    // matching the arrived label shown for that status.
                                    FleetEngineTripStatus.ARRIVED_AT_PICKUP -> {
                                        try {
                                            val response = scheduledRidingRepository.arrivedAtPickup(ride.id)
                                            if (response != null) {
                                                analyticsRepository.track("scheduled_ride_arrived_at_pickup")
                                                refreshFleetEngineTripWithErrorHandling(ride.id)
                                            } else {
                                                sendViewEffect(
                                                    BaseViewEffect.ShowToast(
                                                        message = StringWrapper.fromResource(R.string.network_error_try_again)
                                                    )
                                                )
                                            }
                                        } catch (e: Exception) {
                                            SentryLogger.e("Error setting arrived at pickup: ${e.message}")
                                            sendViewEffect(
                                                BaseViewEffect.ShowToast(
                                                    message = StringWrapper.fromResource(R.string.network_error_try_again)
                                                )
                                            )
                                        }
                                    }
                                    // The target status is ENROUTE_TO_INTERMEDIATE_DESTINATION,
                                    // but the call made is pickedUp. That is the action shown by
                                    // the pick_up label at ARRIVED_AT_PICKUP.
                                    FleetEngineTripStatus.ENROUTE_TO_INTERMEDIATE_DESTINATION -> {
                                        try {
                                            val response = scheduledRidingRepository.pickedUp(ride.id)
                                            if (response != null) {
                                                analyticsRepository.track("scheduled_ride_picked_up")
                                                refreshFleetEngineTripWithErrorHandling(ride.id)
                                            } else {
                                                sendViewEffect(
                                                    BaseViewEffect.ShowToast(
                                                        message = StringWrapper.fromResource(R.string.network_error_try_again)
                                                    )
                                                )
                                            }
                                        } catch (e: Exception) {
                                            SentryLogger.e("Error setting picked up: ${e.message}")
                                            sendViewEffect(
                                                BaseViewEffect.ShowToast(
                                                    message = StringWrapper.fromResource(R.string.network_error_try_again)
                                                )
                                            )
                                        }
                                    }
                                    // Reached from ENROUTE_TO_INTERMEDIATE_DESTINATION, matching
                                    // that status's arrived label.
                                    FleetEngineTripStatus.ARRIVED_AT_INTERMEDIATE_DESTINATION -> {
                                        try {
                                            val response = scheduledRidingRepository.arrivedAtIntermediate(ride.id)
                                            if (response != null) {
                                                analyticsRepository.track("scheduled_ride_arrived_at_intermediate")
                                                refreshFleetEngineTripWithErrorHandling(ride.id)
                                            } else {
                                                sendViewEffect(
                                                    BaseViewEffect.ShowToast(
                                                        message = StringWrapper.fromResource(R.string.network_error_try_again)
                                                    )
                                                )
                                            }
                                        } catch (e: Exception) {
                                            SentryLogger.e("Error setting arrived at intermediate: ${e.message}")
                                            sendViewEffect(
                                                BaseViewEffect.ShowToast(
                                                    message = StringWrapper.fromResource(R.string.network_error_try_again)
                                                )
                                            )
                                        }
                                    }
                                    // Reached from ARRIVED_AT_INTERMEDIATE_DESTINATION. The
                                    // continue_trip tap sends departedIntermediate.
                                    FleetEngineTripStatus.ENROUTE_TO_DROPOFF -> {
                                        try {
                                            val response = scheduledRidingRepository.departedIntermediate(ride.id)
                                            if (response != null) {
                                                analyticsRepository.track("scheduled_ride_departed_intermediate")
                                                refreshFleetEngineTripWithErrorHandling(ride.id)
                                            } else {
                                                sendViewEffect(
                                                    BaseViewEffect.ShowToast(
                                                        message = StringWrapper.fromResource(R.string.network_error_try_again)
                                                    )
                                                )
                                            }
                                        } catch (e: Exception) {
                                            SentryLogger.e("Error setting departed intermediate: ${e.message}")
                                            sendViewEffect(
                                                BaseViewEffect.ShowToast(
                                                    message = StringWrapper.fromResource(R.string.network_error_try_again)
                                                )
                                            )
                                        }
                                    }
                                    // The drop-off tap completes the ride without a confirmation
                                    // dialog. completeRide handles its own errors, so
                                    // MeterNavStopGuidance is sent after it returns, whether or
                                    // not completion succeeded.
                                    FleetEngineTripStatus.COMPLETE -> {
                                        completeRide()
                                        sendViewEffect(SdkNavigationViewEffect.MeterNavStopGuidance)
                                    }
                                    else -> {
                                        // No action for these states
                                    }
                                }
                            }
                        }
                        else -> {
                            // No CTA for other ride statuses
                        }
                    }
                }
            } catch (e: Exception) {
                // Catches anything the inner handlers let through and only logs it, with no toast
                // for this outer path.
                SentryLogger.e("Error handling CTA action: ${e.message}")
            } finally {
                // Reactive loading state: mark CTA as complete
                isCtaActionProcessing.value = false
            }
        }
    }

    /**
     * Determines the next trip status to transition to based on current status.
     * Returns null if no progression is possible.
     */
    private fun getNextTripStatus(currentTripStatus: String?): FleetEngineTripStatus? {
        // Returns the step one past the given status. Example:
        // NEW→ENROUTE_TO_PICKUP→ARRIVED_AT_PICKUP→ENROUTE_TO_INTERMEDIATE_DESTINATION→ARRIVED_AT_INTERMEDIATE_DESTINATION→ENROUTE_TO_DROPOFF→COMPLETE.
        // The raw string goes through FleetEngineTripStatus.fromString first.
        return when (FleetEngineTripStatus.fromString(currentTripStatus)) {
            FleetEngineTripStatus.NEW -> FleetEngineTripStatus.ENROUTE_TO_PICKUP
            FleetEngineTripStatus.ENROUTE_TO_PICKUP -> FleetEngineTripStatus.ARRIVED_AT_PICKUP
            FleetEngineTripStatus.ARRIVED_AT_PICKUP -> FleetEngineTripStatus.ENROUTE_TO_INTERMEDIATE_DESTINATION
            FleetEngineTripStatus.ENROUTE_TO_INTERMEDIATE_DESTINATION -> {
                FleetEngineTripStatus.ARRIVED_AT_INTERMEDIATE_DESTINATION
            }
            FleetEngineTripStatus.ARRIVED_AT_INTERMEDIATE_DESTINATION -> {
                FleetEngineTripStatus.ENROUTE_TO_DROPOFF
            }
            FleetEngineTripStatus.ENROUTE_TO_DROPOFF -> FleetEngineTripStatus.COMPLETE
            // Terminal and unrecognised statuses return null. onCtaClicked then reaches its no-op
            // branch, and the tap only toggles the loading flag.
            FleetEngineTripStatus.COMPLETE -> null // No progression from complete
            FleetEngineTripStatus.CANCELED -> null // No progression from canceled
            FleetEngineTripStatus.UNKNOWN -> null // No progression from unknown
        }
    }

    /**
     * Refreshes the fleet engine trip and flags an error state on failure.
     */
    private suspend fun refreshFleetEngineTripWithErrorHandling(rideId: String) {
        // Clear any previous error state
        isRefreshFleetEngineTripError.value = false

        // The error flag was cleared just before this call, so it reflects only the latest
        // attempt. A success clears an earlier failure. The flag is one of the inputs passed to
        // combine in initialize.
        val success = scheduledRidingRepository.refreshFleetEngineTrip(rideId)
        if (!success) {
            SentryLogger.e("Failed to refresh fleet engine trip for ride: $rideId")
            isRefreshFleetEngineTripError.value = true
        }
    }

    /**
     * Opens trip options using the ride's own fleet_engine_trip_id. completeRide instead uses the
     * completion response's trip_id and navigates with shouldNavigateToTabsAfterClose true.
     * Nothing happens when the ride or that ID is missing.
     */
    fun onViewTripOptionsClicked() {
        val ride = scheduledRidingRepository.scheduledRide.value ?: return
        val tripId = ride.fleet_engine_trip_id ?: return

        navigateToRoute(
            TripOptionsScreenRoute(
                trip = tripId,
                shouldNavigateToTabsAfterClose = false,
                ridingMode = midanix.ridemeter.models.RidingMode.SCHEDULED
            )
        )
    }

    /**
     * Determines if the scheduled ride is assigned to a different driver than the current logged-in driver.
     */
    private fun ScheduledRide?.isAssignedToDifferentDriver(): Boolean {
        // Example: a null ride or a blank assigned_driver_id gives false. An assigned ID that
        // differs from the current user gives true. When the profile is not loaded, currentUserId
        // is null, so any assigned ride counts as another driver's.
        if (this == null) return false
        val currentUserId = profileRepository.user.value?.id
        val assignedDriverId = this.assigned_driver_id
        return !assignedDriverId.isNullOrBlank() && assignedDriverId != currentUserId
    }

    /**
     * Requires a known, non-blank user ID equal to the assigned ID. With no profile loaded this is
     * false, while isAssignedToDifferentDriver is true for the same assigned ride.
     */
    private fun ScheduledRide?.isAssignedToUser(): Boolean {
        if (this == null) return false
        val currentUserId = profileRepository.user.value?.id
        val assignedDriverId = this.assigned_driver_id
        return !currentUserId.isNullOrBlank() && assignedDriverId == currentUserId
    }

    /**
     * Checks if the current logged-in user is an admin or owner of the fleet.
     */
    private fun isUserAdminOrOwner(fleet: ApiService.Fleet?): Boolean {
        // An unknown user, a null fleet or a null membership list gives false. Only the first
        // membership entry with the user's profile_id is checked, and its role must be OWNER or
        // ADMIN.
        val currentUserId = profileRepository.user.value?.id ?: return false

        val membership = fleet?.fleet_membership
        val currentMembership = membership?.firstOrNull { it.profile_id == currentUserId }

        return currentMembership?.role == ApiService.FleetMembershipRole.OWNER ||
            currentMembership?.role == ApiService.FleetMembershipRole.ADMIN
    }

    /**
     * modelClass is not checked: every request builds this view model from the repository
     * singletons and casts it to T. Passing ScheduledRidingRepository as ridingRepositoryV2 is
     * what makes the scheduledRidingRepository cast succeed.
     */
    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ScheduledRidingSheetViewModel(
                ridingRepositoryV2 = ScheduledRidingRepository.getInstance(),
                placeHistoryItemRepository = PlaceHistoryItemRepository.getInstance(),
                subscriptionRepository = SubscriptionRepository.getInstance(),
                scheduledRideRepository = ScheduledRideRepository.getInstance(),
                profileRepository = ProfileRepository.getInstance(),
                fleetRepository = midanix.ridemeter.repository.FleetRepository.getInstance(),
            ) as T
        }
    }
}
