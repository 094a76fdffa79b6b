/*
 * Draws a trip route on a Google map: the start pin, the path, an optional destination pin, and a
 * camera that keeps them all in view. Every public method and initMap queue their work through
 * getMapAsync, so map changes happen in callbacks once the map is ready. Those callbacks share the
 * point list, the polyline options, the bounds builder and the last camera bounds, which keep the
 * line, pins and camera in step. resetAndDrawPolyline replaces the whole route, updatePolyline
 * appends one fix, and dropDestinationPin widens the view to the destination.
 */
package midanix.ridemeter;

import android.location.Location;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import midanix.ridemeter.models.Loc;

/**
 * Must be hosted by MainActivity, because initMap casts the activity to that type to check
 * location permissions.
 */
public class MiniMapFragment extends MapFragment {

    /**
     * Null until the first point or Loc is drawn, so getStartLocation returns null before then.
     */
    private Marker mStartMarker;
    private Marker mDestinationMarker;
    /**
     * Route points in the order they were added; also used to rebuild the bounds when the
     * destination changes.
     */
    private List<LatLng> mLatLngs;
    /**
     * Polylines added to the map so far; a reset removes each one from the map before clearing the
     * list.
     */
    private final List<Polyline> mPolylines = new ArrayList<>();
    /**
     * Holds every point of the route, so each polyline added from it draws the full path so far.
     */
    private PolylineOptions mPolylineOptions;
    private LatLngBounds.Builder mBoundsBuilder = new LatLngBounds.Builder();
    /**
     * Bounds of the last camera move, used by shouldUpdateCamera to skip a repeat animation.
     */
    private LatLng mNorthEast;
    private LatLng mSouthWest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPolylineOptions = new PolylineOptions()
                .geodesic(true)
                .color(ContextCompat.getColor(getActivity(), R.color.polyline_blue));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initMap();
    }

    /**
     * Replaces the drawn route with the given locations: clears points, options, bounds and old
     * polylines, then re-adds every Loc. An empty list leaves no line, keeps the start pin and
     * does not move the camera.
     */
    public void resetAndDrawPolyline(final List<Loc> locs) {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mBoundsBuilder = new LatLngBounds.Builder();
                mPolylineOptions = new PolylineOptions()
                        .geodesic(true)
                        .color(ContextCompat.getColor(getActivity(), R.color.polyline_blue));
                getLatLngs().clear();
                for (Polyline polyline : mPolylines) {
                    polyline.remove();
                }
                mPolylines.clear();

                if (!locs.isEmpty()) {
                    Loc startLoc = locs.get(0);
                    dropStartPin(googleMap, new LatLng(startLoc.getLat(), startLoc.getLon()));
                    for (Loc loc : locs) {
                        LatLng latLng = new LatLng(loc.getLat(), loc.getLon());
                        getLatLngs().add(latLng);
                        getPolylineOptions().add(latLng);
                        getBoundsBuilder().include(latLng);
                    }

                    // The destination is added back so a rebuilt route does not zoom in past an
                    // existing destination pin.
                    if (mDestinationMarker != null) {
                        getBoundsBuilder().include(mDestinationMarker.getPosition());
                    }

                    // If building the polyline runs out of memory, the error is printed and the
                    // map keeps drawing without the new line.
                    try {
                        mPolylines.add(googleMap.addPolyline(getPolylineOptions()));
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                    updateCameraWithBounds(googleMap);
                }
            }
        });
    }

    private void initMap() {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.getUiSettings().setZoomControlsEnabled(false);

                // setMyLocationEnabled needs a granted location permission, so the blue dot is
                // only turned on when the activity reports one.
                if (((MainActivity) getActivity()).hasLocationPermissions()) {
                    googleMap.setMyLocationEnabled(true);
                }
                try {
                    mPolylines.add(googleMap.addPolyline(getPolylineOptions()));
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Adds one GPS fix to the route; a null location is ignored. The first fix of an empty route
     * also drops the start pin.
     */
    public void updatePolyline(final Location location) {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (location != null) {
                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    if (getLatLngs().isEmpty()) {
                        dropStartPin(googleMap, latLng);
                    }
                    getLatLngs().add(latLng);
                    getBoundsBuilder().include(latLng);
                    getPolylineOptions().add(latLng);

                    try {
                        mPolylines.add(googleMap.addPolyline(getPolylineOptions()));
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                    updateCameraWithBounds(googleMap);
                }
            }
        });
    }

    /**
     * Replaces any earlier start marker, then adds the point to the line and the point list and
     * reframes the camera.
     */
    private void dropStartPin(GoogleMap googleMap, LatLng latLng) {
        if (mStartMarker != null) {
            mStartMarker.remove();
        }
        mStartMarker = googleMap.addMarker(new MarkerOptions()
                .position(latLng)
                .title("Start Location")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_orig_asset)));

        getPolylineOptions().add(latLng);
        getLatLngs().add(latLng);
        updateCameraWithBounds(googleMap);
    }

    /**
     * Swaps in a new destination marker and rebuilds the bounds from all route points plus this
     * position, so a previous destination no longer counts in the camera framing.
     */
    public void dropDestinationPin(final LatLng latLng) {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (mDestinationMarker != null) {
                    mDestinationMarker.remove();
                }
                mDestinationMarker = googleMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title("Start Location")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_destination)));

                resetBoundsBuilder();
                updateCameraWithBounds(googleMap);
            }
        });
    }

    private void resetBoundsBuilder() {
        mBoundsBuilder = new LatLngBounds.Builder();
        for (LatLng latLng : getLatLngs()) {
            mBoundsBuilder.include(latLng);
        }
        if (mDestinationMarker != null) {
            mBoundsBuilder.include(mDestinationMarker.getPosition());
        }
    }

    private LatLngBounds.Builder getBoundsBuilder() {
        if (mBoundsBuilder == null) {
            mBoundsBuilder = new LatLngBounds.Builder();
        }
        return mBoundsBuilder;
    }

    private PolylineOptions getPolylineOptions() {
        if (mPolylineOptions == null) {
            mPolylineOptions = new PolylineOptions()
                    .geodesic(true)
                    .color(ContextCompat.getColor(getActivity(), R.color.polyline_blue));
        }
        return mPolylineOptions;
    }

    /**
     * Moves the camera to fit the bounds, with 60 dp of padding turned into pixels; at a density
     * of 2.0 that is 120 px.
     */
    private void updateCameraWithBounds(GoogleMap googleMap) {
        final float PADDING_DIPS = 60;
        final float pixelPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_DIPS, getResources().getDisplayMetrics());
        try {
            // LatLngBounds.Builder.build throws IllegalStateException when no point has been
            // included, and the catch below ignores that case.
            LatLngBounds latLngBounds = getBoundsBuilder().build();
            LatLng northEast = latLngBounds.northeast;
            LatLng southWest = latLngBounds.southwest;
            if (shouldUpdateCamera(northEast, southWest)) {
                // Small areas get a fixed zoom 16 centred view instead of bounds fitting. Example:
                // NE (40.001, -73.998) and SW (40.000, -74.000) give 0.001 + 0.002 = 0.003
                // degrees, which is at most 0.005, so the camera zooms to the centre.
                if ((Math.abs(northEast.latitude - southWest.latitude) + Math.abs(northEast.longitude - southWest.longitude)) <= .005) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLngBounds.getCenter(), 16));
                } else {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, (int) pixelPadding));
                }
            }
        } catch (IllegalStateException e) {
            //if there are no bounds
        }
    }

    /**
     * Returns false when either corner is null or both match the last bounds; otherwise it records
     * the new corners as the latest and returns true, so call it only when the camera will really
     * move.
     */
    private boolean shouldUpdateCamera(LatLng northEast, LatLng southWest) {
        boolean returnVal = true;
        if (northEast != null && southWest != null) {
            if (northEast.equals(mNorthEast) && southWest.equals(mSouthWest)) {
                returnVal = false;
            } else {
                mNorthEast = northEast;
                mSouthWest = southWest;
            }
        } else {
            returnVal = false;
        }
        return returnVal;
    }

    public LatLng getStartLocation() {
        return mStartMarker != null ? mStartMarker.getPosition() : null;
    }

    private List<LatLng> getLatLngs() {
        if (mLatLngs == null) {
            mLatLngs = new ArrayList<>();
        }
        return mLatLngs;
    }

}
