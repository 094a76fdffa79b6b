// A stand-in for the Google Navigation SDK's Navigator, which no registry serves here. It draws
// and speaks nothing: it keeps the destinations it is given, answers every non-empty route with
// RouteStatus.OK, and while guidance runs it watches the platform LocationManager and reports an
// ArrivalEvent to its listeners once a fix comes within ARRIVAL_RADIUS_METERS of the current
// destination (place-ID waypoints carry no position, so they are never reached).
package com.google.android.libraries.navigation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Navigator {

  public enum RouteStatus {
    OK,
    NO_ROUTE_FOUND,
    NETWORK_ERROR,
    ROUTE_CANCELED,
    WAYPOINT_ERROR,
    LOCATION_DISABLED,
    LOCATION_UNKNOWN,
    QUOTA_CHECK_FAILED
  }

  /** Flags for {@link #setAudioGuidance}; BLUETOOTH_AUDIO is added to one of the others. */
  public @interface AudioGuidance {
    int SILENT = 0;
    int VOICE_ALERTS_ONLY = 2;
    int VOICE_ALERTS_AND_GUIDANCE = 4;
    int BLUETOOTH_AUDIO = 8;
  }

  public interface ArrivalListener {
    void onArrival(ArrivalEvent arrivalEvent);
  }

  static final float ARRIVAL_RADIUS_METERS = 30f;

  private final LocationManager locationManager;
  private final List<Waypoint> destinations = new ArrayList<>();
  private final List<ArrivalListener> arrivalListeners = new CopyOnWriteArrayList<>();
  private final LocationListener locationListener = this::onLocation;
  private int audioGuidance = AudioGuidance.VOICE_ALERTS_AND_GUIDANCE;
  private boolean guidanceRunning;
  private boolean arrivedAtCurrent;
  private Location lastLocation;

  Navigator(Context context) {
    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  public ListenableResultFuture<RouteStatus> setDestination(Waypoint waypoint, RoutingOptions routingOptions) {
    return setDestinations(Collections.singletonList(waypoint), routingOptions);
  }

  public ListenableResultFuture<RouteStatus> setDestinations(List<Waypoint> waypoints, RoutingOptions routingOptions) {
    destinations.clear();
    destinations.addAll(waypoints);
    arrivedAtCurrent = false;
    return new ListenableResultFuture<>(waypoints.isEmpty() ? RouteStatus.WAYPOINT_ERROR : RouteStatus.OK);
  }

  public void startGuidance() {
    if (guidanceRunning || destinations.isEmpty()) {
      return;
    }
    guidanceRunning = true;
    try {
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, locationListener, Looper.getMainLooper());
    } catch (SecurityException | IllegalArgumentException e) {
      // Without permission or a GPS provider no fix arrives, so no arrival is reported.
    }
  }

  public void stopGuidance() {
    guidanceRunning = false;
    locationManager.removeUpdates(locationListener);
  }

  public void clearDestinations() {
    destinations.clear();
    stopGuidance();
  }

  /** Drops the destination just reached and returns the next one, or null when none is left. */
  public Waypoint continueToNextDestination() {
    if (!destinations.isEmpty()) {
      destinations.remove(0);
    }
    arrivedAtCurrent = false;
    return destinations.isEmpty() ? null : destinations.get(0);
  }

  public boolean isGuidanceRunning() {
    return guidanceRunning;
  }

  public void setAudioGuidance(@AudioGuidance int guidance) {
    audioGuidance = guidance;
  }

  public void addArrivalListener(ArrivalListener listener) {
    arrivalListeners.add(listener);
  }

  public void removeArrivalListener(ArrivalListener listener) {
    arrivalListeners.remove(listener);
  }

  /**
   * Straight-line distance from the last fix to each remaining destination in turn, summed along
   * the way; the list stops at the first destination whose position is unknown.
   */
  public List<TimeAndDistance> getTimeAndDistanceList() {
    List<TimeAndDistance> list = new ArrayList<>();
    if (lastLocation == null) {
      return list;
    }
    double lat = lastLocation.getLatitude();
    double lng = lastLocation.getLongitude();
    float meters = 0f;
    for (Waypoint waypoint : destinations) {
      LatLng position = waypoint.getPosition();
      if (position == null) {
        break;
      }
      meters += distance(lat, lng, position);
      list.add(new TimeAndDistance(Math.round(meters)));
      lat = position.latitude;
      lng = position.longitude;
    }
    return list;
  }

  /** Stops guidance, forgets destinations and listeners, and lets NavigationApi make a new one. */
  public void cleanup() {
    clearDestinations();
    arrivalListeners.clear();
    NavigationApi.release(this);
  }

  private void onLocation(Location location) {
    lastLocation = location;
    if (!guidanceRunning || arrivedAtCurrent || destinations.isEmpty()) {
      return;
    }
    Waypoint current = destinations.get(0);
    LatLng position = current.getPosition();
    if (position == null || distance(location.getLatitude(), location.getLongitude(), position) > ARRIVAL_RADIUS_METERS) {
      return;
    }
    arrivedAtCurrent = true;
    ArrivalEvent event = new ArrivalEvent(current, destinations.size() == 1);
    for (ArrivalListener listener : arrivalListeners) {
      listener.onArrival(event);
    }
  }

  private static float distance(double lat, double lng, LatLng to) {
    float[] result = new float[1];
    Location.distanceBetween(lat, lng, to.latitude, to.longitude, result);
    return result[0];
  }
}
