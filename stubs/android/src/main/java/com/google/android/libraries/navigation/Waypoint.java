// A stand-in for the Google Navigation SDK's Waypoint, which no registry serves here. It holds a
// place ID or a position, as the builder was given.
package com.google.android.libraries.navigation;

import com.google.android.gms.maps.model.LatLng;

public final class Waypoint {

  /** Thrown for a place ID that names no place (a blank one). */
  public static class UnsupportedPlaceIdException extends Exception {
    UnsupportedPlaceIdException(String message) {
      super(message);
    }
  }

  private final String placeId;
  private final LatLng position;

  private Waypoint(String placeId, LatLng position) {
    this.placeId = placeId;
    this.position = position;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getPlaceId() {
    return placeId;
  }

  /** Null for a waypoint made from a place ID. */
  LatLng getPosition() {
    return position;
  }

  public static final class Builder {
    private String placeId;
    private LatLng position;

    public Builder setPlaceIdString(String placeId) throws UnsupportedPlaceIdException {
      if (placeId == null || placeId.trim().isEmpty()) {
        throw new UnsupportedPlaceIdException("Unsupported place ID: \"" + placeId + "\"");
      }
      this.placeId = placeId;
      return this;
    }

    public Builder setLatLng(double latitude, double longitude) {
      this.position = new LatLng(latitude, longitude);
      return this;
    }

    public Waypoint build() {
      if (placeId == null && position == null) {
        throw new IllegalStateException("A waypoint needs a place ID or a position");
      }
      return new Waypoint(placeId, position);
    }
  }
}
