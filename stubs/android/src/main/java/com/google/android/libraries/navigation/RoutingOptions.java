// A stand-in for the Google Navigation SDK's RoutingOptions, which no registry serves here. It
// only keeps the travel mode; the stand-in Navigator routes in straight lines whatever the mode.
package com.google.android.libraries.navigation;

public class RoutingOptions {

  public @interface TravelMode {
    int DRIVING = 0;
  }

  private int travelMode = TravelMode.DRIVING;

  public RoutingOptions travelMode(@TravelMode int travelMode) {
    this.travelMode = travelMode;
    return this;
  }
}
