// A stand-in for the Places SDK's legacy Autocomplete intent API, which the served places 6.0.2 no
// longer has. The intent opens the served PlaceAutocompleteActivity; that activity hands back a
// prediction rather than a Place, so getPlaceFromIntent builds a Place from it with the ID, display
// name and formatted address the prediction carries (no location: that would need a place fetch).
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.LocationBias;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import java.util.List;

public final class Autocomplete {
  private Autocomplete() {}

  /** The place picked in the activity the intent started, or null when the result holds none. */
  public static Place getPlaceFromIntent(Intent intent) {
    AutocompletePrediction prediction = intent == null ? null : PlaceAutocomplete.getPredictionFromIntent(intent);
    if (prediction == null) {
      return null;
    }
    return Place.builder()
        .setId(prediction.getPlaceId())
        .setDisplayName(prediction.getPrimaryText(null).toString())
        .setFormattedAddress(prediction.getFullText(null).toString())
        .build();
  }

  public static final class IntentBuilder {
    private final PlaceAutocomplete.IntentBuilder builder = new PlaceAutocomplete.IntentBuilder();

    public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {}

    public IntentBuilder setLocationBias(LocationBias locationBias) {
      builder.setLocationBias(locationBias);
      return this;
    }

    public Intent build(Context context) {
      return builder.build(context);
    }
  }
}
