/*
 * Builds the riding screen, choosing the overhead map, navigation and riding view models plus one
 * bottom-sheet view model from the riding mode and hosting them all in BaseView. The content is a
 * bottom sheet scaffold laid over a Navigation SDK fragment, an overhead Google map and a GPS
 * accuracy badge. Each layer shows only when its UI state asks for it. View models emit effects
 * that onViewEffect turns into platform actions: stopping the GPS service, moving the map camera,
 * driving the Navigator, clipboard, dialer, SMS, calendar, external map apps, or the
 * date-then-time picker. The Navigator and the navigation fragment live in remembered state that
 * the fragment callbacks fill and the dispose step clears, so navigator and fragment effects do
 * nothing until the fragment has reported in.
 */
package midanix.ridemeter.screens.ridingv2

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.CalendarContract
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberStandardBottomSheetState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.compose.AndroidFragment
import androidx.fragment.compose.rememberFragmentState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.google.android.gms.maps.CameraPerspective
import com.google.android.gms.maps.followMyLocation
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.libraries.navigation.ArrivalEvent
import com.google.android.libraries.navigation.Navigator
import com.google.android.libraries.navigation.RoutingOptions
import com.google.android.libraries.navigation.SupportNavigationFragment
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberCameraPositionState
import io.sentry.android.core.SentryLogcatAdapter
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import midanix.ridemeter.R
import midanix.ridemeter.common.util.MapNavigationUtil
import midanix.ridemeter.common.util.toInstantOrNull
import midanix.ridemeter.logging.SentryLogger
import midanix.ridemeter.models.RiderTableRow
import midanix.ridemeter.models.RidingMode
import midanix.ridemeter.models.ScheduledRide
import midanix.ridemeter.screens.base.BaseView
import midanix.ridemeter.screens.base.helper.resolveDarkTheme
import midanix.ridemeter.screens.base.uistate.LoadingState
import midanix.ridemeter.screens.base.uistate.component.fab.FabFromState
import midanix.ridemeter.screens.ridingv2.bottomsheet.RidingSheet
import midanix.ridemeter.screens.ridingv2.bottomsheet.RidingSheetUiState
import midanix.ridemeter.screens.ridingv2.bottomsheet.RidingSheetViewEffect
import midanix.ridemeter.screens.ridingv2.bottomsheet.RidingSheetViewModel
import midanix.ridemeter.screens.ridingv2.bottomsheet.estimate.EstimateRidingSheetViewModel
import midanix.ridemeter.screens.ridingv2.bottomsheet.estimate.EstimateRidingViewEffect
import midanix.ridemeter.screens.ridingv2.bottomsheet.meter.MeterRidingSheetViewModel
import midanix.ridemeter.screens.ridingv2.bottomsheet.scheduled.ScheduledRidingSheetViewModel
import midanix.ridemeter.screens.ridingv2.bottomsheet.scheduled.ScheduledRidingViewEffect
import midanix.ridemeter.screens.ridingv2.gpsservice.GpsServiceV2
import midanix.ridemeter.screens.ridingv2.overheadmap.OverheadMapUiState
import midanix.ridemeter.screens.ridingv2.overheadmap.OverheadMapViewEffect
import midanix.ridemeter.screens.ridingv2.overheadmap.OverheadMapViewModel
import midanix.ridemeter.screens.ridingv2.sdknavigation.SdkNavigationUiState
import midanix.ridemeter.screens.ridingv2.sdknavigation.SdkNavigationViewEffect
import midanix.ridemeter.screens.ridingv2.sdknavigation.SdkNavigationViewModel

/**
 * Joins first and last name with one space and drops whichever part is blank. A null rider or two
 * blank names gives "". For example, first "Ana" with last " " gives "Ana".
 */
private fun riderName(rider: RiderTableRow?): String {
  val first = rider?.first_name.orEmpty()
  val last = rider?.last_name.orEmpty()
  return when {
    first.isBlank() && last.isBlank() -> ""
    first.isBlank() -> last
    last.isBlank() -> first
    else -> "$first $last"
  }
}

/**
 * Opens the system calendar's insert-event screen filled in from the ride's trip preview. It
 * returns without doing anything if there is no preview or the scheduled time cannot be parsed to
 * an instant.
 */
private fun addEventToCalendar(context: Context, ride: ScheduledRide) {
  val tripPreview = ride.trip_preview ?: return
  val startTime = tripPreview.scheduled_time?.toInstantOrNull() ?: return
  // End time is the start plus estimated_duration read as seconds. For example, a 10:00 start with
  // a duration of 1800 gives a 10:30 end.
  val endTime = startTime.plusSeconds(tripPreview.estimated_duration.toLong())

  val intent = Intent(Intent.ACTION_INSERT).apply {
    data = CalendarContract.Events.CONTENT_URI
    putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime.toEpochMilli())
    putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.toEpochMilli())
    // Uses riderName, so a rider with no usable name still gets the "Ride with" prefix.
    putExtra(CalendarContract.Events.TITLE, "Ride with ${riderName(ride.rider)}")
    putExtra(CalendarContract.Events.EVENT_LOCATION, tripPreview.origin.address)
    putExtra(CalendarContract.Events.DESCRIPTION, context.getString(R.string.app_name))
  }

  // Any exception from starting the activity is caught, including when no app handles the insert
  // intent. The user gets a long toast instead of a crash.
  try {
    context.startActivity(intent)
  } catch (e: Exception) {
    Toast.makeText(context, R.string.error_adding_to_calendar, Toast.LENGTH_LONG).show()
  }
}

/**
 * Two-step picker. The DatePickerDialog shows first, and its OK stores the chosen day and sets
 * showTimePicker, so the next recomposition swaps in TimePickerDialog for that day. Confirming a
 * time joins date and time in the system default zone and turns the result into an ISO_INSTANT
 * string in UTC with a trailing Z. That string goes to onDateTimeConfirmed, and then onDismiss
 * closes everything. Dismissing only the time step clears showTimePicker, which brings back the
 * date dialog with its earlier selection kept.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SimpleDatePickerDialog(
  onDismiss: () -> Unit,
  onDateTimeConfirmed: (scheduledTime: String) -> Unit,
) {
  // Today in the device's zone, read on each recomposition. It is the lower bound for selectable
  // days.
  val today = LocalDate.now()
  val state = rememberDatePickerState(
    initialSelectedDateMillis = System.currentTimeMillis(),
    selectableDates = object : SelectableDates {
      // The DatePicker passes UTC-midnight millis for each day. Integer division by 86,400,000
      // turns this into an epoch day, so 19723 × 86,400,000 maps to epoch day 19723. Days before
      // today are disabled, and today itself stays selectable.
      override fun isSelectableDate(utcTimeMillis: Long): Boolean {
        val millisLocal = utcTimeMillis / 86400000L // epoch day
        val candidate = LocalDate.ofEpochDay(millisLocal)
        return !candidate.isBefore(today)
      }
    },
  )

  var showTimePicker by remember { mutableStateOf(false) }
  var pickedDate by remember { mutableStateOf<LocalDate?>(null) }

  // Both flags must hold. The OK handler sets pickedDate before showTimePicker, so the !! below
  // cannot see null on this path.
  if (showTimePicker && pickedDate != null) {
    val date = pickedDate!!
    // Example of the conversion: picking 14:30 on a device whose zone is two hours ahead of UTC
    // yields "…T12:30:00Z" on the picked day.
    TimePickerDialog(
      date = date,
      onDismiss = {
        showTimePicker = false
      },
      onConfirm = { hour, minute ->
        val lt = LocalTime.of(hour, minute)
        val ldt = pickedDate!!.atTime(lt)
        val inst = ldt.atZone(ZoneId.systemDefault()).toInstant()
        val iso = DateTimeFormatter.ISO_INSTANT.format(inst)
        onDateTimeConfirmed(iso)
        showTimePicker = false
        onDismiss()
      },
    )
  } else {
    // This branch also shows again after the time step is dismissed. The remembered state still
    // holds the previous date.
    DatePickerDialog(
      onDismissRequest = onDismiss,
      confirmButton = {
        TextButton(
          enabled = state.selectedDateMillis != null,
          onClick = {
            // Safe-guard: if null, ignore
            state.selectedDateMillis?.let { ms ->
              val epochDay = ms / 86400000L
              // The picker's selection is UTC midnight, so the same division by 86,400,000 gives
              // the calendar day that was tapped.
              pickedDate = LocalDate.ofEpochDay(epochDay)
              showTimePicker = true
            }
          },
        ) { Text("OK") }
      },
      dismissButton = {
        TextButton(onClick = onDismiss) { Text("Cancel") }
      },
    ) {
      DatePicker(state = state)
    }
  }
}

/**
 * Time step of the picker. It seeds a sensible default and then checks the chosen time on every
 * recomposition. For today, any time earlier than the moment the dialog composed disables OK and
 * shows an error line. For any other day, every time is accepted.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TimePickerDialog(
  date: LocalDate,
  onDismiss: () -> Unit,
  onConfirm: (hour: Int, minute: Int) -> Unit,
) {
  val today = LocalDate.now()
  val isToday = date.isEqual(today)

  // Default time: next hour if today, otherwise 9 AM
  val nowTime = LocalTime.now()
  // For today, the default is the next whole hour: at 14:20 it gives 15:00. At 23:40 it stays at
  // 23:40, because hour + 1 would be 24 and LocalTime.of rejects that. Other days default to
  // 09:00.
  val defaultHour = if (isToday) {
    // Handle edge case where current hour is 23 (would roll over to 0)
    if (nowTime.hour == 23) nowTime.hour else nowTime.hour + 1
  } else {
    9
  }
  // The minute follows the current time only in the 23-hour case, so the default is not in the
  // past. Otherwise it is :00.
  val defaultMinute = if (isToday && nowTime.hour == 23) nowTime.minute else 0

  val timeState = rememberTimePickerState(
    initialHour = defaultHour,
    initialMinute = defaultMinute,
  )

  // Reads the picker's live hour and minute. Every change of the dial recomposes and re-runs the
  // check below.
  val selectedDateTime = date.atTime(LocalTime.of(timeState.hour, timeState.minute))
  val currentDateTime = today.atTime(nowTime)
  // Compared against nowTime from this composition. For example, with now at 14:20 today, 14:10 is
  // invalid and 14:20 is valid, because equal is not "before".
  val isSelectionValid = !isToday || !selectedDateTime.isBefore(currentDateTime)

  // The OK click checks isSelectionValid again as well as being disabled. An invalid time can
  // therefore never reach onConfirm.
  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = {
      TextButton(
        onClick = { if (isSelectionValid) onConfirm(timeState.hour, timeState.minute) },
        enabled = isSelectionValid,
      ) { Text("OK") }
    },
    dismissButton = {
      TextButton(onClick = onDismiss) { Text("Cancel") }
    },
    title = { Text("Select time") },
    text = {
      Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        TimePicker(state = timeState)

        // The error text appears only while the chosen time for today is in the past. It
        // disappears as soon as the dial moves forward.
        if (!isSelectionValid) {
          Spacer(modifier = Modifier.height(8.dp))
          Text(
            text = stringResource(R.string.selected_time_cannot_be_past),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 16.dp),
          )
        }
      }
    },
  )
}

/**
 * Hosts a SupportNavigationFragment through AndroidFragment. onUpdate stores the fragment, reports
 * it with onFragmentReady and applies the padding. While no navigator has been passed in, it also
 * asks NavigationManager for one bound to the fragment's activity. The ready navigator goes to
 * onNavigatorReady, and an initialisation error code goes to the view model.
 */
@Composable
fun SupportNavigationFragmentComposable(
  sdkNavigationViewModel: SdkNavigationViewModel,
  navigator: Navigator?,
  contentPadding: PaddingValues,
  onNavigatorReady: (Navigator) -> Unit,
  onFragmentReady: (SupportNavigationFragment) -> Unit = {},
) {
  val density = LocalDensity.current

  // Converts dp padding to pixels with the current density. toInt later drops the fraction, so
  // 10.5 px becomes 10.
  val topPaddingPx = with(density) { contentPadding.calculateTopPadding().toPx() }
  val bottomPaddingPx = with(density) { contentPadding.calculateBottomPadding().toPx() }

  // The fragment is kept here so the effect below can apply padding again when contentPadding
  // changes after the fragment already exists.
  val navigationFragmentState = remember { mutableStateOf<SupportNavigationFragment?>(null) }

  // Runs again when the padding or the fragment changes. If the fragment's view does not exist
  // yet, the safe calls make this a no-op, and onUpdate applies the padding later.
  LaunchedEffect(contentPadding, navigationFragmentState.value) {
    // Apply padding directly to the fragment's view
    navigationFragmentState.value?.view?.setPadding(
      0,
      topPaddingPx.toInt(),
      0,
      bottomPaddingPx.toInt(),
    )
  }

  // Fragment state is remembered, and the arguments are empty. The navigator request depends on
  // the navigator parameter, so once the caller passes a non-null navigator, later updates skip
  // initialisation.
  AndroidFragment(
    clazz = SupportNavigationFragment::class.java,
    modifier = Modifier,
    fragmentState = rememberFragmentState(),
    arguments = Bundle.EMPTY,
    onUpdate = { navigationFragment ->
      navigationFragmentState.value = navigationFragment
      onFragmentReady(navigationFragment)

      navigationFragment.view?.setPadding(
        0,
        topPaddingPx.toInt(),
        0,
        bottomPaddingPx.toInt(),
      )
      if (navigator == null) {
        // The first callback receives the ready Navigator and the second an error code. Both are
        // supplied by the caller through onNavigatorReady and the view model.
        NavigationManager.getInstance()
          .getOrInitializeNavigator(
            navigationFragment.activity as FragmentActivity,
            { readyNavigator ->
              onNavigatorReady(readyNavigator)
              RoutingOptions().travelMode(RoutingOptions.TravelMode.DRIVING)
            },
            { errorCode ->
              // Handle initialization error
              sdkNavigationViewModel.onGoogleSdkNavigationError(errorCode)
            },
          )
      }
    },
  )
}

/**
 * Card with a message whose text opacity pulses. Alpha runs from 0.3 to 1.0 over 1000 ms and then
 * back in reverse, a 2-second full cycle. The card surface is 95% opaque.
 */
@Composable
private fun RouteCalculationLoadingOverlay(
  message: String,
  modifier: Modifier = Modifier,
) {
  val infiniteTransition = rememberInfiniteTransition(label = "flashing")
  val alpha by infiniteTransition.animateFloat(
    initialValue = 0.300f,
    targetValue = 1.0f,
    animationSpec = infiniteRepeatable(
      animation = tween(1000),
      repeatMode = RepeatMode.Reverse,
    ),
    label = "alpha",
  )

  Box(
    modifier = modifier
      .padding(16.dp),
    contentAlignment = Alignment.Center,
  ) {
    Card(
      colors = CardDefaults.cardColors(
        containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f),
      ),
      elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
    ) {
      Text(
        text = message,
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = alpha),
        modifier = Modifier
          .padding(16.dp),
      )
    }
  }
}

/**
 * Overhead Google map. It uses a night style when resolveDarkTheme says so, keeps the my-location
 * layer while hiding its button and zoom controls, and tells the view model once the map has
 * loaded. It draws the waypoint markers, then each navigation route as a two-line stroke at zIndex
 * 1, then the ride track at zIndex 2 so the track sits above the routes.
 */
@Composable
fun OverheadRouteGoogleMap(
  overheadMapViewModel: OverheadMapViewModel,
  overheadMapUiState: OverheadMapUiState,
  cameraPositionState: CameraPositionState,
  padding: PaddingValues,
) {
  val modifier = Modifier.fillMaxSize()

  // The style is read from a raw resource only in dark mode. A null style leaves the default map
  // look.
  val mapStyle = if (resolveDarkTheme(overheadMapUiState)) {
    MapStyleOptions.loadRawResourceStyle(
      LocalContext.current,
      R.raw.night_google_maps,
    )
  } else {
    null
  }
  val mapProperties = MapProperties(
    isMyLocationEnabled = true,
    mapStyleOptions = mapStyle,
  )

  val mapUiSettings = MapUiSettings(
    myLocationButtonEnabled = false,
    zoomControlsEnabled = false,
  )

  GoogleMap(
    modifier = modifier,
    cameraPositionState = cameraPositionState,
    properties = mapProperties,
    uiSettings = mapUiSettings,
    contentPadding = padding,
    onMapLoaded = { overheadMapViewModel.onOverheadMapReady() },
  ) {
    val context = LocalContext.current
    // Render dynamic waypoint markers
    overheadMapUiState.waypointMarkers.forEach { markerData ->
      // Create custom marker icon (optimized with caching)
      val markerIcon = if (markerData.useDefaultMarker) {
        // Use the default marker (no custom icon)
        null
      } else {
        // The marker bitmap is cached and rebuilt only when the marker's position, text or
        // background colour changes. Markers flagged useDefaultMarker get a null icon, which shows
        // the standard pin.
        remember(markerData.markerState.position, markerData.text, markerData.backgroundColor) {
          // Create a custom circular marker with the label
          createCustomMarkerIcon(
            text = if (markerData.icon != null) {
              // Any marker with a non-null icon gets the pickup label as its text instead of its
              // own text. The bitmap is still a coloured circle.
              context.getString(R.string.pickup_marker_label)
            } else {
              markerData.text.resolve(context)
            },
            backgroundColor = markerData.backgroundColor,
            textColor = markerData.textColor,
          )
        }
      }

      // Title and snippet are resolved against the context each time this content recomposes.
      Marker(
        state = markerData.markerState,
        icon = markerIcon,
        title = markerData.title.resolve(context),
        snippet = markerData.address.resolve(context),
      )
    }

    // Render navigation route polylines
    overheadMapUiState.navigationRoutePolylines.forEach { polyLine ->
      val subPolyline = polyLine
      // Outline pass. This 20 px line with 0.7 alpha lies under the same points as the 12 px
      // coloured line below, leaving a (20 − 12) / 2 = 4 px edge on each side.
      Polyline(
        points = subPolyline.locationList,
        color = if (resolveDarkTheme(overheadMapUiState)) {
          Color.White.copy(alpha = 0.7f)
        } else {
          Color.Black.copy(alpha = 0.7f)
        },
        width = 20f,
        zIndex = 1f,
      )
      // Fill pass in the route's own colour value, drawn over the same points as the outline.
      Polyline(
        points = subPolyline.locationList,
        color = Color(subPolyline.color),
        width = 12f,
        zIndex = 1f,
      )
    }

    // Keyed on the list itself, so this returns the same list instance. Nothing is copied.
    val ridePolylines = remember(overheadMapUiState.ridePolylines) { overheadMapUiState.ridePolylines }
    // An empty track draws nothing. Otherwise the outline and fill pair below repeats the route
    // styling at zIndex 2.
    if (ridePolylines.isNotEmpty()) {
      Polyline(
        points = ridePolylines,
        color = Color.Black.copy(alpha = 0.6f),
        width = 20f,
        zIndex = 2f,
      )
      // A fixed opaque colour, drawn over the 0.6-alpha outline for the same 4 px edge.
      Polyline(
        points = ridePolylines,
        color = Color(0xFF2196F3),
        width = 12f,
        zIndex = 2f,
      )
    }
  }
}

/**
 * Draws a filled circle with a white border and centred bold text onto a square bitmap. It wraps
 * the result as a map marker icon. The size is in pixels and defaults to 100.
 */
private fun createCustomMarkerIcon(
  text: String,
  backgroundColor: Color,
  textColor: Color,
  size: Int = 100,
): BitmapDescriptor {
  // ARGB_8888 starts fully transparent, so the corners outside the circle stay clear on the map.
  val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
  val canvas = Canvas(bitmap)
  val circlePaint = Paint().apply {
    color = backgroundColor.toArgb()
    isAntiAlias = true
    style = Paint.Style.FILL
  }
  val borderPaint = Paint().apply {
    color = android.graphics.Color.WHITE
    isAntiAlias = true
    style = Paint.Style.STROKE
    strokeWidth = 4f
  }
  // Text size is 40% of the bitmap, so 40 px at the default 100. Horizontal centring comes from
  // Align.CENTER at the x passed to drawText.
  val textPaint = Paint().apply {
    color = textColor.toArgb()
    isAntiAlias = true
    textSize = size * 0.4f
    typeface = Typeface.DEFAULT_BOLD
    textAlign = Paint.Align.CENTER
  }
  // With size 100, the centre is 50 and the radius 48. The 4 px border straddles the circle edge
  // by 2 px, reaching exactly 50 px from the centre and fitting the bitmap. The text baseline is
  // centre + textSize/3, about 63.3, which lifts the glyphs' middle near the centre.
  val center = size / 2f
  val radius = center - 2
  canvas.drawCircle(center, center, radius, circlePaint)
  canvas.drawCircle(center, center, radius, borderPaint)
  // Roughly center the text vertically
  canvas.drawText(text, center, center + textPaint.textSize / 3, textPaint)
  return BitmapDescriptorFactory.fromBitmap(bitmap)
}

/**
 * A row of up to two 48 dp action buttons, 12 dp apart. Each button appears only when its state in
 * the UI state is non-null.
 */
@Composable
private fun OverheadMapButtons(
  overheadMapViewModel: OverheadMapViewModel,
  uiState: OverheadMapUiState,
  modifier: Modifier = Modifier,
) {
  Row(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(12.dp), // 12.dp spacing between FABs
    verticalAlignment = Alignment.Top,
  ) {
    // My Location FAB
    uiState.myLocationButton?.let { FabFromState(
      it, modifier = Modifier.size(48.dp),
    ) }

    // Route FAB
    uiState.routeButton?.let { FabFromState(
      it, modifier = Modifier.size(48.dp),
    ) }
  }
}

/**
 * Entry point for the riding screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RidingScreenV2(
  navHostController: NavHostController,
  ridingMode: RidingMode,
) {
  // Each view model is created through a factory that receives the riding mode. They are scoped to
  // the current view model store owner, so recompositions reuse the same instances.
  val riderViewModel = viewModel<RidingViewModel>(
    factory = RidingViewModel.Factory(ridingMode),
  )
  val overheadMapViewModel = viewModel<OverheadMapViewModel>(
    factory = OverheadMapViewModel.Factory(ridingMode),
  )
  val sdkNavigationViewModel = viewModel<SdkNavigationViewModel>(
    factory = SdkNavigationViewModel.Factory(ridingMode),
  )
  // The when expression has no else branch, so it must cover every RidingMode. Each mode gets its
  // own sheet view model, typed here as the shared RidingSheetViewModel.
  val sheetTypeViewModel: RidingSheetViewModel = when (ridingMode) {
    RidingMode.ESTIMATE -> viewModel<EstimateRidingSheetViewModel>(
      factory = EstimateRidingSheetViewModel.Factory(),
    )

    RidingMode.METER -> viewModel<MeterRidingSheetViewModel>(
      factory = MeterRidingSheetViewModel.Factory(),
    )

    RidingMode.SCHEDULED -> viewModel<ScheduledRidingSheetViewModel>(
      factory = ScheduledRidingSheetViewModel.Factory(),
    )
  }

  val context = LocalContext.current
  val clipboard = LocalClipboardManager.current

  val lifecycleOwner = LocalLifecycleOwner.current

  // Filled by onNavigatorReady. All Navigator effects and audio guidance go through this, and each
  // is skipped while it is null.
  val navigatorState = remember { mutableStateOf<Navigator?>(null) }
  // Filled by onFragmentReady. FollowMyLocation and ShowRouteOverview read it.
  val fragmentState = remember { mutableStateOf<SupportNavigationFragment?>(null) }

  // Forwards waypoint arrivals to the navigation view model
  val arrivalObserver = remember {
    // Remembered so that the same listener instance is added to and removed from each navigator.
    object : Navigator.ArrivalListener {
      override fun onArrival(arrivalEvent: ArrivalEvent) {
        sdkNavigationViewModel.onWaypointArrival(arrivalEvent)
      }
    }
  }

  val cameraPositionState = rememberCameraPositionState()

  // our Date picker
  var showDatePicker by remember {
    mutableStateOf(
      false,
    )
  }

  // Keeps the screen on while this screen is composed and calls onRidingScreenResumed on every
  // ON_RESUME. The context cast requires the screen to sit in an AppCompatActivity.
  DisposableEffect(lifecycleOwner) {
    (context as AppCompatActivity).window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    // Create the observer to listen for lifecycle events
    val ridingScreenObserver = LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_RESUME) {
        riderViewModel.onRidingScreenResumed(context)
      }
    }

    // Add the observer to the lifecycle
    lifecycleOwner.lifecycle.addObserver(ridingScreenObserver)

    // Remove the observer when the effect leaves the Composition
    onDispose {
      // Teardown order: stop observing the lifecycle, release keep-screen-on, and detach the
      // arrival listener before dropping the navigator and fragment references. Effects that
      // arrive later then see null and do nothing.
      lifecycleOwner.lifecycle.removeObserver(ridingScreenObserver)
      // context is smart-cast to AppCompatActivity by the cast at the top of this effect, so
      // window is reachable here.
      context.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      navigatorState.value?.removeArrivalListener(arrivalObserver)
      navigatorState.value = null
      fragmentState.value = null
    }
  }

  // Opened by the ShowDateTimePicker effect. The confirmed ISO time goes only to the estimate
  // sheet view model, and the safe cast makes it a no-op in other modes.
  if (showDatePicker) {
    // Date picker dialog
    SimpleDatePickerDialog(
      onDismiss = { showDatePicker = false },
      onDateTimeConfirmed = { timeString ->
        (sheetTypeViewModel as? EstimateRidingSheetViewModel)?.onScheduledTimeChanged(timeString)
        showDatePicker = false
      },
    )
  }

  val ridingScreenTag = riderViewModel.testTag

  // The order of secondaryViewModels sets the order of uiStates in successContent, where indices
  // 0, 1 and 2 are cast to the overhead, navigation and sheet UI states. Reordering one list
  // requires reordering the other.
  BaseView(
    testTag = ridingScreenTag,
    viewModel = riderViewModel,
    secondaryViewModels = listOf(overheadMapViewModel, sdkNavigationViewModel, sheetTypeViewModel),
    navController = navHostController,
    onViewEffect = { effect ->
      when (effect) {
        is RidingViewEffect.StopGpsService -> {
          // The PREPARE_STOP action is sent through startService before stopService is requested.
          // The service therefore gets that action ahead of the stop.
          val intent = Intent(context, GpsServiceV2::class.java)
          intent.setAction("PREPARE_STOP")
          context.startService(intent)
          context.stopService(Intent(context, GpsServiceV2::class.java))
        }
        is OverheadMapViewEffect.AnimateGoogleMapCamera -> {
          // The camera animation suspends until it finishes. Any exception it throws is logged to
          // Sentry and does not stop effect handling.
          try {
            cameraPositionState.animate(
              update = effect.cameraUpdate,
              durationMs = effect.duration,
            )
          } catch (e: Exception) {
            SentryLogger.e("Failed to animate to current location: ${e.message}")
          }
        }

        is SdkNavigationViewEffect.MeterNavSetDestinations -> {
          // Routes to the given waypoints with default RoutingOptions and reports the route status
          // to the view model. With no navigator, nothing is sent and no result comes back.
          navigatorState.value?.setDestinations(effect.waypoints, RoutingOptions())?.setOnResultListener { routeStatus ->
            sdkNavigationViewModel.onGoogleSdkSetDestinationsResult(routeStatus!!)
          }
        }

        is SdkNavigationViewEffect.MeterNavClear -> {
          // This and the next three effects are ignored while no navigator is held.
          navigatorState.value?.clearDestinations()
        }

        is SdkNavigationViewEffect.MeterNavStartGuidance -> {
          navigatorState.value?.startGuidance()
        }

        is SdkNavigationViewEffect.MeterNavContinueToNextDestination -> {
          navigatorState.value?.continueToNextDestination()
        }

        is SdkNavigationViewEffect.MeterNavStopGuidance -> {
          navigatorState.value?.stopGuidance()
        }
        is RidingSheetViewEffect.CopyAddress -> {
          clipboard.setText(annotatedString = AnnotatedString(effect.address))
        }
        is RidingSheetViewEffect.FollowMyLocation -> {
          // The fragment appears only after onFragmentReady. Before that, the request is logged as
          // a warning and dropped.
          val navFragment = fragmentState.value
          if (navFragment == null) {
            SentryLogcatAdapter.w("RidingScreenV2", "SupportNavigationFragment is null, cannot follow my location")
          } else {
            // The map arrives asynchronously. Follow mode needs either fine or coarse location
            // permission. Without either, the callback does nothing and logs nothing.
            navFragment.getMapAsync { googleMap ->
              try {
                // Validate permissions before enabling follow my location
                val hasLocationPermission = ContextCompat.checkSelfPermission(
                  context,
                  Manifest.permission.ACCESS_FINE_LOCATION,
                ) == PackageManager.PERMISSION_GRANTED ||
                  ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                  ) == PackageManager.PERMISSION_GRANTED

                if (hasLocationPermission) {
                  // Switches the navigation camera to follow the device with a tilted perspective.
                  googleMap.followMyLocation(CameraPerspective.TILTED)
                  Log.d("RidingScreenV2", "Camera mode changed to follow my location")
                }
              } catch (e: Exception) {
                SentryLogcatAdapter.e("RidingScreenV2", "Failed to set camera to follow my location: ${e.message}")
              }
            }
          }
        }
        is RidingSheetViewEffect.ShowRouteOverview -> {
          // Needs the fragment, like FollowMyLocation. Exceptions from the SDK call are logged.
          val navFragment = fragmentState.value
          if (navFragment == null) {
            SentryLogcatAdapter.w("RidingScreenV2", "SupportNavigationFragment is null, cannot show route overview")
          } else {
            try {
              navFragment.showRouteOverview()
              Log.d("RidingScreenV2", "Camera mode changed to show route overview")
            } catch (e: Exception) {
              SentryLogcatAdapter.e("RidingScreenV2", "Failed to show route overview: ${e.message}")
            }
          }
        }
        is RidingSheetViewEffect.OpenGoogleMapsNavigation -> {
          // Hands the waypoints to MapNavigationUtil for the external app launch. Waze is handled
          // the same way below.
          MapNavigationUtil.openGoogleMaps(context, effect.waypoints)
        }
        is RidingSheetViewEffect.OpenWazeNavigation -> {
          MapNavigationUtil.openWaze(context, effect.waypoints)
        }
        is ScheduledRidingViewEffect.CopyPhoneNumber -> {
          clipboard.setText(annotatedString = AnnotatedString(effect.phoneNumber))
        }
        is ScheduledRidingViewEffect.TextPhoneNumber -> {
          // An smsto: URI opens a messaging app addressed to the number. NEW_TASK is set on the
          // intent, and a missing app is logged rather than crashing.
          val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${effect.phoneNumber}"))
          intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
          try {
            context.startActivity(intent)
          } catch (e: ActivityNotFoundException) {
            SentryLogger.e("No app available to send a text message: ${e.message}")
          }
        }
        is ScheduledRidingViewEffect.CallPhoneNumber -> {
          // ACTION_DIAL opens the dialer with the number filled in but does not place the call, so
          // no call permission is involved.
          val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${effect.phoneNumber}"))
          intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
          try {
            context.startActivity(intent)
          } catch (e: ActivityNotFoundException) {
            SentryLogger.e("No app available to place a call: ${e.message}")
          }
        }
        is ScheduledRidingViewEffect.AddToCalendar -> {
          addEventToCalendar(context, effect.scheduledRide)
        }
        is EstimateRidingViewEffect.ShowDateTimePicker -> {
          // Only sets the flag. The picker composes on the next recomposition through the
          // showDatePicker branch above.
          showDatePicker = true
        }
      }
    },
    onPlaceSelected = { values, query ->
      sheetTypeViewModel.onPlacesAutocompleteResult(values, query)
    },
    successContent = { ridingUiState, uiStates ->
      val overheadUiState = uiStates[0] as OverheadMapUiState
      val sdkNavigationUiState = uiStates[1] as SdkNavigationUiState
      val sheetUiState = uiStates[2] as RidingSheetUiState

      val bottomSheetPeekHeightDp = sheetUiState.bottomSheetPeekHeight.dp

      // Changes with the peek height so that the sheet state is recreated
      val cacheId = remember(bottomSheetPeekHeightDp) {
        "scaffold_${bottomSheetPeekHeightDp.value.toInt()}_${System.currentTimeMillis() % 1000}"
      }

      // Create the sheet and scaffold state hoisted
      val sheetState = key(cacheId) {
        // cacheId, the key used here, changes whenever the peek height changes. For example, 120
        // dp composed at a millisecond count ending in 345 gives "scaffold_120_345". The new key
        // throws away the old sheet state and creates a fresh one, so the scaffold picks up the
        // new peek height. The millisecond suffix is fixed when the key is remembered.
        rememberStandardBottomSheetState(
          skipHiddenState = true,
        )
      }
      val scaffoldState = key(cacheId) {
        // Uses the same key, so the scaffold state is recreated together with the sheet state it
        // wraps.
        rememberBottomSheetScaffoldState(
          bottomSheetState = sheetState,
        )
      }

      LaunchedEffect(bottomSheetPeekHeightDp) {
        // Records a Sentry breadcrumb each time the peek height changes.
        SentryLogger.addBreadcrumbWithTags(
          category = "riding_sheet_v2",
          message = "LaunchedEffect updated sheet peek height",
          data = mapOf(
            "peekHeight" to bottomSheetPeekHeightDp.value.toString(),
          ),
        )
      }

      LaunchedEffect(navigatorState.value, sdkNavigationUiState.navigatorAudioGuidance) {
        // Applies audio guidance when the navigator arrives or the guidance setting changes. It is
        // skipped while either is null.
        navigatorState.value?.let { navigator ->
          sdkNavigationUiState.navigatorAudioGuidance?.let { audioGuidance ->
            navigator.setAudioGuidance(audioGuidance)
          }
        }
      }

      BottomSheetScaffold(
        sheetContent = {
          LaunchedEffect(sheetTypeViewModel) {
            // Keyed on the sheet view model. It runs when the sheet content first composes, and
            // again only if that instance changes or the content leaves and re-enters composition.
            // The trailing lambda below confirms the wait time only for the meter view model.
            sheetTypeViewModel.initialize()
          }
          RidingSheet(
            uiState = sheetUiState,
            onBottomSheetHeightChanged = sheetTypeViewModel::onBottomSheetHeightChanged,
            onHeaderHeightChanged = sheetTypeViewModel::onHeaderHeightChanged,
            onStopCircleClicked = sheetTypeViewModel::onStopCircleClicked,
            onStartNavigationClicked = sheetTypeViewModel::onStartNavigationClicked,
            onNavCameraModeToggleClicked = sheetTypeViewModel::onNavCameraModeToggleClicked,
            onNavigationOptionConfirmed = sheetTypeViewModel::onNavigationOptionConfirmed,
            onOptionItemClicked = sheetTypeViewModel::onOptionItemClicked,
            onOptionItemLongPressed = sheetTypeViewModel::onOptionItemLongPressed,
            dismissRidingOptionDialog = sheetTypeViewModel::dismissRidingOptionDialog,
          ) {
            (sheetTypeViewModel as? MeterRidingSheetViewModel)?.onWaitTimeConfirmed()
          }
        },
        sheetPeekHeight = bottomSheetPeekHeightDp,
        scaffoldState = scaffoldState,
        sheetDragHandle = { BottomSheetDefaults.DragHandle() },
        sheetSwipeEnabled = true,
      ) { innerPadding ->
        if (sdkNavigationUiState.isVisible) {
          // Each layer is a full-size Box, so layers declared later draw over earlier ones.
          Box(modifier = Modifier.fillMaxSize()) {
            // Only the bottom inset from the scaffold is applied, keeping map content clear of the
            // sheet. When a navigator is ready, the arrival listener moves from any previous
            // navigator to the new one. The view model is then told the navigator is ready, and
            // guidance starts.
            SupportNavigationFragmentComposable(
              sdkNavigationViewModel = sdkNavigationViewModel,
              navigator = navigatorState.value,
              contentPadding = PaddingValues(
                top = 0.dp,
                bottom = innerPadding.calculateBottomPadding(),
              ),
              onNavigatorReady = { navigator ->
                navigatorState.value?.removeArrivalListener(arrivalObserver)
                navigatorState.value = navigator
                navigatorState.value?.addArrivalListener(arrivalObserver)
                sdkNavigationViewModel.onGoogleSdkNavigationReady()
                navigatorState.value?.startGuidance()
              },
              onFragmentReady = { fragment ->
                fragmentState.value = fragment
                sdkNavigationViewModel.onNavigationFragmentReady()
              },
            )
          }
        }

        // OverheadRouteGoogleMap with Scaffold inner padding
        if (overheadUiState.isVisible) {
          // Overhead map layer with the same bottom inset as the navigation layer.
          Box(modifier = Modifier.fillMaxSize()) {
            OverheadRouteGoogleMap(
              overheadMapViewModel = overheadMapViewModel,
              overheadMapUiState = overheadUiState,
              cameraPositionState = cameraPositionState,
              padding = PaddingValues(
                top = 0.dp,
                bottom = innerPadding.calculateBottomPadding(),
              ),
            )
            // The action buttons sit at the bottom start, 16 dp above the sheet inset and 16 dp in
            // from each side.
            Box(
              modifier = Modifier
                .fillMaxSize()
                .padding(top = 0.dp, bottom = innerPadding.calculateBottomPadding() + 16.dp)
                .padding(horizontal = 16.dp),
            ) {
              OverheadMapButtons(
                overheadMapViewModel = overheadMapViewModel,
                uiState = overheadUiState,
                modifier = Modifier.align(Alignment.BottomStart),
              )
            }
            // The overlay's bottom padding is half the sheet inset, which moves the centred card
            // up by a quarter of the inset. For example, a 200 dp inset gives 100 dp of padding
            // and a card 50 dp above centre.
            if (overheadUiState.isCalculatingRouteTextVisible) {
              RouteCalculationLoadingOverlay(
                message = "Calculating route...",
                modifier = Modifier
                  .align(Alignment.Center)
                  .padding(bottom = innerPadding.calculateBottomPadding() / 2),
              )
            }
          }
        }

        // The accuracy badge shows only when gpsAccuracy is non-null and sits at the top end, 16
        // dp in from the edges. The error flag switches both container and text to the error
        // colour pair.
        ridingUiState.gpsAccuracy?.let { gpsAccuracy ->
          Box(modifier = Modifier.fillMaxSize()) {
            Card(
              modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(16.dp),
              colors = CardDefaults.cardColors(
                containerColor = if (ridingUiState.isGpsAccuracyError) {
                  MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.9f)
                } else {
                  MaterialTheme.colorScheme.surface.copy(alpha = 0.9f)
                },
              ),
            ) {
              Text(
                text = gpsAccuracy.resolve(context),
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Medium,
                color = if (ridingUiState.isGpsAccuracyError) {
                  MaterialTheme.colorScheme.onErrorContainer
                } else {
                  MaterialTheme.colorScheme.onSurface
                },
              )
            }
          }
        }
      }
    },
  )
}
