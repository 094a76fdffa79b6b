/*
 * Binds the fragment_fare_details layout to an object holding its LinearLayout root, one Switch
 * and seven TextViews. inflate builds the tree, attaches it to a parent if asked, and passes it to
 * bind. bind looks up the eight views in declaration order and either hands them to the private
 * constructor or throws a NullPointerException naming the first missing id. Instances come only
 * from a complete lookup, so every public field is non-null and final.
 */
package midanix.ridemeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import midanix.ridemeter.R;

public final class FragmentFareDetailsBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as the platform Switch, so the view under this id must be a Switch or a subclass, or the
   * typed assignment in bind throws a ClassCastException.
   */
  @NonNull
  public final Switch fragmentFareDetailsSwitchMinimumFare;

  @NonNull
  public final TextView fragmentFareDetailsTextViewBaseFareCost;

  @NonNull
  public final TextView fragmentFareDetailsTextViewDistanceCost;

  @NonNull
  public final TextView fragmentFareDetailsTextViewDistanceLabel;

  @NonNull
  public final TextView fragmentFareDetailsTextViewExtraFeesCost;

  @NonNull
  public final TextView fragmentFareDetailsTextViewMinimumFareCost;

  @NonNull
  public final TextView fragmentFareDetailsTextViewMinimumFareLabel;

  @NonNull
  public final TextView fragmentFareDetailsTextViewTimeCost;

  /**
   * Private; only bind calls it, after every argument has been checked against null, so it copies
   * references without checks of its own.
   */
  private FragmentFareDetailsBinding(@NonNull LinearLayout rootView,
      @NonNull Switch fragmentFareDetailsSwitchMinimumFare,
      @NonNull TextView fragmentFareDetailsTextViewBaseFareCost,
      @NonNull TextView fragmentFareDetailsTextViewDistanceCost,
      @NonNull TextView fragmentFareDetailsTextViewDistanceLabel,
      @NonNull TextView fragmentFareDetailsTextViewExtraFeesCost,
      @NonNull TextView fragmentFareDetailsTextViewMinimumFareCost,
      @NonNull TextView fragmentFareDetailsTextViewMinimumFareLabel,
      @NonNull TextView fragmentFareDetailsTextViewTimeCost) {
    this.rootView = rootView;
    this.fragmentFareDetailsSwitchMinimumFare = fragmentFareDetailsSwitchMinimumFare;
    this.fragmentFareDetailsTextViewBaseFareCost = fragmentFareDetailsTextViewBaseFareCost;
    this.fragmentFareDetailsTextViewDistanceCost = fragmentFareDetailsTextViewDistanceCost;
    this.fragmentFareDetailsTextViewDistanceLabel = fragmentFareDetailsTextViewDistanceLabel;
    this.fragmentFareDetailsTextViewExtraFeesCost = fragmentFareDetailsTextViewExtraFeesCost;
    this.fragmentFareDetailsTextViewMinimumFareCost = fragmentFareDetailsTextViewMinimumFareCost;
    this.fragmentFareDetailsTextViewMinimumFareLabel = fragmentFareDetailsTextViewMinimumFareLabel;
    this.fragmentFareDetailsTextViewTimeCost = fragmentFareDetailsTextViewTimeCost;
  }

  /**
   * Returns the LinearLayout given to bind; every bound view lies beneath it, so moving this root
   * moves them all.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without attaching so parent only shapes the layout params, then calls addView itself
   * when attachToParent is true, which then requires a non-null parent. Binding happens after
   * attaching, so bind sees the same tree either way.
   */
  @NonNull
  public static FragmentFareDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_fare_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFareDetailsBinding bind(@NonNull View rootView) {
    // Lives outside the labeled block so that, after a break, it still holds the id whose lookup
    // returned null.
    int id;
    // Success returns from inside this block; every failed lookup breaks out of it to the throw
    // below, so that code runs only on failure.
    missingId: {
      // Example: if the layout lacks only the time-cost view, seven lookups succeed, id ends at
      // fragment_fare_details_text_view_time_cost, and the exception names that entry.
      id = R.id.fragment_fare_details_switch_minimum_fare;
      Switch fragmentFareDetailsSwitchMinimumFare = ViewBindings.findChildViewById(rootView, id);
      if (fragmentFareDetailsSwitchMinimumFare == null) {
        break missingId;
      }

      id = R.id.fragment_fare_details_text_view_base_fare_cost;
      TextView fragmentFareDetailsTextViewBaseFareCost = ViewBindings.findChildViewById(rootView, id);
      if (fragmentFareDetailsTextViewBaseFareCost == null) {
        break missingId;
      }

      id = R.id.fragment_fare_details_text_view_distance_cost;
      TextView fragmentFareDetailsTextViewDistanceCost = ViewBindings.findChildViewById(rootView, id);
      if (fragmentFareDetailsTextViewDistanceCost == null) {
        break missingId;
      }

      id = R.id.fragment_fare_details_text_view_distance_label;
      TextView fragmentFareDetailsTextViewDistanceLabel = ViewBindings.findChildViewById(rootView, id);
      if (fragmentFareDetailsTextViewDistanceLabel == null) {
        break missingId;
      }

      id = R.id.fragment_fare_details_text_view_extra_fees_cost;
      TextView fragmentFareDetailsTextViewExtraFeesCost = ViewBindings.findChildViewById(rootView, id);
      if (fragmentFareDetailsTextViewExtraFeesCost == null) {
        break missingId;
      }

      id = R.id.fragment_fare_details_text_view_minimum_fare_cost;
      TextView fragmentFareDetailsTextViewMinimumFareCost = ViewBindings.findChildViewById(rootView, id);
      if (fragmentFareDetailsTextViewMinimumFareCost == null) {
        break missingId;
      }

      id = R.id.fragment_fare_details_text_view_minimum_fare_label;
      TextView fragmentFareDetailsTextViewMinimumFareLabel = ViewBindings.findChildViewById(rootView, id);
      if (fragmentFareDetailsTextViewMinimumFareLabel == null) {
        break missingId;
      }

      id = R.id.fragment_fare_details_text_view_time_cost;
      TextView fragmentFareDetailsTextViewTimeCost = ViewBindings.findChildViewById(rootView, id);
      if (fragmentFareDetailsTextViewTimeCost == null) {
        break missingId;
      }

      // bind takes any View, so a root that is not a LinearLayout fails here with a
      // ClassCastException after all lookups passed.
      return new FragmentFareDetailsBinding((LinearLayout) rootView,
          fragmentFareDetailsSwitchMinimumFare, fragmentFareDetailsTextViewBaseFareCost,
          fragmentFareDetailsTextViewDistanceCost, fragmentFareDetailsTextViewDistanceLabel,
          fragmentFareDetailsTextViewExtraFeesCost, fragmentFareDetailsTextViewMinimumFareCost,
          fragmentFareDetailsTextViewMinimumFareLabel, fragmentFareDetailsTextViewTimeCost);
    }
    // getResourceName converts the int id into its readable resource name, so the message says
    // which layout entry is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
