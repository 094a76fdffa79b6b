/*
 * Draws a recorded ride and a planned route on a map fragment and steers the camera around them.
 * Most map work runs inside getMapAsync callbacks, so the track state (points, polyline options
 * and bounds builder) changes only there. onLocationListUpdated either appends one point or
 * redraws the whole track, and the start and destination markers feed the same bounds that
 * updateCameraWithBounds fits. followLocation turns on camera-follow mode, which onLocationUpdated
 * obeys until a user gesture pans the map. addRoute keeps its traffic-coloured segments apart from
 * the track, so removeAllRoutePolylines clears only those.
 */
package midanix.ridemeter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.PolyUtil
import midanix.ridemeter.api.ApiService

/**
 * mContext must be a MainActivity, because initMap casts it to one; any other Context throws
 * ClassCastException there.
 */
class MapUtil(
    private val mContext: Context,
    private val mMapFragment: SupportMapFragment
) {

    private var mStartMarker: Marker? = null
    private var mDestinationMarker: Marker? = null
    private var mLatLngs: MutableList<LatLng>? = null
    /**
     * Corners of the last bounds the camera was fitted to, compared by shouldUpdateCamera to skip
     * repeated animations.
     */
    private var mNorthEast: LatLng? = null
    private var mSouthWest: LatLng? = null
    /**
     * Set by followLocation and by a tap on the my-location button; cleared by a gesture camera
     * move. onLocationUpdated moves the camera only while this is true.
     */
    private var isFollowingUserLocation = false

    /**
     * Route segments from addRoute, held so removeAllRoutePolylines can remove them without
     * touching the recorded track.
     */
    private val polylineList = mutableListOf<Polyline>()

    /**
     * Track polylines; every append adds another one with the full point list, and all of them are
     * removed on a full redraw.
     */
    private val trackPolylineList = mutableListOf<Polyline>()

    private var mPolylineOptions: PolylineOptions? =
    PolylineOptions()
        .geodesic(true)
        .color(ContextCompat.getColor(mContext, R.color.polyline_blue))

    private var mBoundsBuilder = LatLngBounds.Builder()

    // Whether or not the map should zoom in when requesting a location update.
    private var resetToNavigationZoom = true

    private val boundsBuilder: LatLngBounds.Builder
        get() = mBoundsBuilder

    /**
     * Rebuilds blue geodesic options if the backing field is null, so callers always get an
     * instance that keeps collecting track points.
     */
    private val polylineOptions: PolylineOptions
        get() {
            if (mPolylineOptions == null) {
                mPolylineOptions =
                    PolylineOptions()
                    .geodesic(true)
                    .color(ContextCompat.getColor(mContext, R.color.polyline_blue))
            }
            return mPolylineOptions!!
        }

    fun getStartLocation(): LatLng? {
        return if (mStartMarker != null) {
            mStartMarker!!.position
        } else null
    }

    private val latLngs: MutableList<LatLng>
        get() {
            if (mLatLngs == null) {
                mLatLngs = ArrayList()
            }
            return mLatLngs!!
        }

    /**
     * Appends when the list grew by exactly one, e.g. 5 stored and 6 given; 5 or 7 given means the
     * lists diverged, so it redraws. latLngs changes only inside map callbacks, so the stored size
     * can lag calls not yet run.
     */
    fun onLocationListUpdated(locationList: List<LatLng>, shouldUpdateCamera: Boolean = false) {
        if (locationList.size == latLngs.size + 1) {
            updatePolyline(locationList[locationList.size - 1])
        } else {
            resetAndDrawPolyline(locationList, shouldUpdateCamera)
        }
    }

    private fun resetAndDrawPolyline(
        locs: List<LatLng>,
        shouldUpdateCamera: Boolean
    ) {
        // The builder, options and stored points are all replaced before adding points; reusing
        // them would mix the old track's points into the new line and bounds.
        mMapFragment.getMapAsync { googleMap ->
            mBoundsBuilder = LatLngBounds.Builder()
            mPolylineOptions = PolylineOptions()
            .geodesic(true)
            .color(ContextCompat.getColor(mContext, R.color.polyline_blue))
                latLngs.clear()
                for (polyline in trackPolylineList) polyline.remove()
                trackPolylineList.clear()
                // On an empty list the old track is already gone, but the start marker stays and
                // the camera does not move.
                if (!locs.isEmpty()) {
                    var i = 0
                    for (lng in locs) {
                        if (i == 0) {
                            dropStartPin(googleMap, lng)
                        }
                        latLngs.add(lng)
                        polylineOptions.add(lng)
                        boundsBuilder.include(lng)
                        i++
                    }
                    // The destination is added to the bounds so a camera fit shows both the track
                    // and where the ride ends.
                    if (mDestinationMarker != null) {
                        boundsBuilder.include(mDestinationMarker!!.position)
                    }
                    try {
                        trackPolylineList.add(googleMap.addPolyline(polylineOptions))
                    } catch (e: OutOfMemoryError) {
                        e.printStackTrace()
                    }

                    if (shouldUpdateCamera) {
                        updateCameraWithBounds(googleMap)
                    }
                }
        }
    }

    fun initMap() {
        mMapFragment.getMapAsync { googleMap ->
            googleMap.uiSettings.isZoomControlsEnabled =
                false
            // My-location is switched on only when the activity reports location permission;
            // setting it without that would throw SecurityException.
            if ((mContext as MainActivity).hasLocationPermissions()) {
                googleMap.isMyLocationEnabled = true
            }
            try {
                // Adds a polyline from the shared options so later appended points have a track
                // line from the start.
                trackPolylineList.add(googleMap.addPolyline(polylineOptions))
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun followLocation() {
        mMapFragment.getMapAsync { googleMap ->
            googleMap.isMyLocationEnabled = true
            isFollowingUserLocation = true
            // Tapping the my-location button turns following back on; returning false keeps the
            // map's default centring on the user.
            googleMap.setOnMyLocationButtonClickListener {
                isFollowingUserLocation = true
                false
            }
            googleMap.setOnCameraMoveStartedListener { reason ->
                if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                    isFollowingUserLocation = false
                }
            }
        }
    }

    fun onLocationUpdated(location: LocationResult) {
        mMapFragment.getMapAsync { googleMap ->
            if (location.lastLocation != null && isFollowingUserLocation) {
                val ll = LatLng(location.lastLocation!!.latitude, location.lastLocation!!.longitude)
                val update: CameraUpdate
                // The first followed update after a new route (or the very first one) zooms to 15;
                // later ones only pan and keep the user's zoom.
                if (resetToNavigationZoom) {
                    val cp = CameraPosition.Builder()
                        .target(ll)
                        .zoom(15f)
                        .build()
                    resetToNavigationZoom = false
                    update = CameraUpdateFactory.newCameraPosition(cp)
                } else {
                    update = CameraUpdateFactory.newLatLng(ll)
                }

                googleMap.animateCamera(update)
            }
        }
    }

    private fun updatePolyline(latLng: LatLng?) {
        mMapFragment.getMapAsync { googleMap ->
            if (latLng != null) {
                // An empty track means this is the first point, so it also becomes the start
                // marker.
                if (latLngs.isEmpty()) dropStartPin(googleMap, latLng)
                latLngs.add(latLng)
                boundsBuilder.include(latLng)
                polylineOptions.add(latLng)
                try {
                    // polylineOptions holds every point so far, so this adds a new polyline
                    // covering the whole track instead of extending the last one.
                    trackPolylineList.add(googleMap.addPolyline(polylineOptions))
                } catch (e: OutOfMemoryError) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Removes any earlier start marker so at most one is shown.
     */
    private fun dropStartPin(googleMap: GoogleMap, position: LatLng) {
        if (mStartMarker != null) {
            mStartMarker!!.remove()
        }
        mStartMarker = googleMap.addMarker(
            MarkerOptions()
                .position(position)
                .title("Start Location")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.bs_checkered))
        )
    }

    fun dropDestinationPin(position: LatLng) {
        mMapFragment.getMapAsync { googleMap ->
            if (mDestinationMarker != null) {
                mDestinationMarker!!.remove()
            }
            mDestinationMarker = googleMap.addMarker(
                MarkerOptions()
                    .position(position)
                    .title("Destination")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.bs_destination))
            )
        }
    }

    /**
     * Works without getMapAsync, then rebuilds the bounds from the track alone so later camera
     * fits no longer include the old destination.
     */
    fun clearDestinationPin() {
        if (mDestinationMarker != null) {
            mDestinationMarker!!.remove()
        }
        mDestinationMarker = null
        resetBoundsBuilder()
    }

    private fun resetBoundsBuilder() {
        mBoundsBuilder = LatLngBounds.Builder()
        for (latlng in latLngs) {
            mBoundsBuilder.include(latlng)
        }
        if (mDestinationMarker != null) mBoundsBuilder.include(mDestinationMarker!!.position)
    }

    /**
     * 100 dp becomes pixels for the padding, e.g. 200 px at density 2.0.
     */
    private fun updateCameraWithBounds(googleMap: GoogleMap) {
        /**
         * Transform the padding size by the screen density.
         */
        val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, mContext.resources.displayMetrics)

        try {
            // build() throws IllegalStateException when no point was ever included; that case is
            // caught below and the camera is left alone.
            val bounds = boundsBuilder.build()
            val northEast = bounds.northeast
            val southWest = bounds.southwest
            if (shouldUpdateCamera(northEast, southWest)) {
                // Tiny bounds are centred at zoom 16 instead of fitted: a latitude span of 0.002
                // plus a longitude span of 0.002 is 0.004, under 0.005, so the map zooms to 16.
                if (Math.abs(northEast.latitude - southWest.latitude) + Math.abs(
                        northEast.longitude - southWest.longitude
                    ) <= .005
                )
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(bounds.center, 16f))
                else
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, height.toInt()))
            }
        } catch (e: IllegalStateException) {
            return
        }

    }

    /**
     * Returns true only for bounds that differ from the last fitted ones and records them, so one
     * bounds fit animates once.
     */
    private fun shouldUpdateCamera(northEast: LatLng?, southWest: LatLng?): Boolean {
        if (northEast == null || southWest == null)
            return false

        if (northEast == mNorthEast && southWest == mSouthWest) {
            return false
        }
        mNorthEast = northEast
        mSouthWest = southWest
        return true
    }

    fun addRoute(speedReadingIntervals: List<ApiService.SpeedReadingInterval>, polylineEncoded: ApiService.Polyline) {
        mMapFragment.getMapAsync { googleMap ->
            val encodedPolyline = polylineEncoded.encodedPolyline
            // This builder only sees interval endpoints; with no intervals the camera is left alone.
            val builder = LatLngBounds.builder()

            // Interval indices refer to positions in this decoded point list.
            val allPoints = PolyUtil.decode(encodedPolyline)

            for (speedReadingInterval in speedReadingIntervals) {
                // Speed strings other than the three listed draw black.
                val speedcoloring = when (speedReadingInterval.speed) {
                    "NORMAL" -> Color.parseColor("#009688") // teal
                    "SLOW" -> Color.parseColor("#FFC107") // amber
                    "TRAFFIC_JAM" -> Color.parseColor("#F44336") // red
                    else -> Color.BLACK
                }

                // The index in the subList isn't inclusive, it stops 1 short; this is why we add 1 to the end index
                val subList = allPoints.subList(
                    speedReadingInterval.startPolylinePointIndex,
                    speedReadingInterval.endPolylinePointIndex + 1
                )

                val polyline = googleMap.addPolyline(
                    PolylineOptions()
                        .addAll(subList)
                        .color(speedcoloring)
                )

                polylineList.add(polyline)

                builder.include(subList.first())
                builder.include(subList.last())
            }

            // The padding here is 100 raw pixels, not scaled by density like
            // updateCameraWithBounds.
            if (speedReadingIntervals.isNotEmpty()) googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100))

            // Makes the next followed location zoom back to 15 after this route overview.
            resetToNavigationZoom = true
        }
    }

    /**
     * Runs directly, not through getMapAsync, and leaves the recorded track and markers in place.
     */
    fun removeAllRoutePolylines() {
        for (polyline in polylineList) {
            polyline.remove()
        }
        polylineList.clear()
    }
}
