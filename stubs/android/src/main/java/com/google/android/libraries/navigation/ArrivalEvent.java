// A stand-in for the Google Navigation SDK's ArrivalEvent, which no registry serves here: the
// waypoint the stand-in Navigator saw the device reach, and whether it was the last one.
package com.google.android.libraries.navigation;

public final class ArrivalEvent {
  private final Waypoint waypoint;
  private final boolean finalDestination;

  ArrivalEvent(Waypoint waypoint, boolean finalDestination) {
    this.waypoint = waypoint;
    this.finalDestination = finalDestination;
  }

  public Waypoint getWaypoint() {
    return waypoint;
  }

  public boolean isFinalDestination() {
    return finalDestination;
  }
}
