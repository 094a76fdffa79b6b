// A stand-in for the Places SDK's legacy AutocompleteActivityMode, which the served places 6.0.2
// no longer has. The served PlaceAutocompleteActivity has one look, so both modes open it alike.
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
  FULLSCREEN,
  OVERLAY
}
