// A stand-in for the Google Navigation SDK's TimeAndDistance, which no registry serves here: the
// distance to one remaining destination as the stand-in Navigator measures it.
package com.google.android.libraries.navigation;

public final class TimeAndDistance {
  private final int meters;

  TimeAndDistance(int meters) {
    this.meters = meters;
  }

  public int getMeters() {
    return meters;
  }
}
