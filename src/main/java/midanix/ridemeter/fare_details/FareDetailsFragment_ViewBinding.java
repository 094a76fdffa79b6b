/*
 * Binds the fare-details layout's switch and text views into the fields of a FareDetailsFragment,
 * and releases them again. Each view is looked up by id under the given root with a type check,
 * and a missing or mistyped view throws during construction. unbind nulls the same eight fields
 * and drops the target; after that, a second call throws IllegalStateException.
 */
package midanix.ridemeter.fare_details;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import midanix.ridemeter.R;

public class FareDetailsFragment_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; its null state is how a repeated unbind is
   * detected.
   */
  private FareDetailsFragment target;

  /**
   * source must be the inflated root containing every id below.
   */
  public FareDetailsFragment_ViewBinding(FareDetailsFragment target, View source) {
    this.target = target;

    target.mSwitchMinimumFare = Utils.findRequiredViewAsType(source, R.id.fragment_fare_details_switch_minimum_fare, "field 'mSwitchMinimumFare'", Switch.class);
    target.mTextViewBaseFareCost = Utils.findRequiredViewAsType(source, R.id.fragment_fare_details_text_view_base_fare_cost, "field 'mTextViewBaseFareCost'", TextView.class);
    target.mTextViewExtraFeesCost = Utils.findRequiredViewAsType(source, R.id.fragment_fare_details_text_view_extra_fees_cost, "field 'mTextViewExtraFeesCost'", TextView.class);
    target.mTextViewMinimumFareCost = Utils.findRequiredViewAsType(source, R.id.fragment_fare_details_text_view_minimum_fare_cost, "field 'mTextViewMinimumFareCost'", TextView.class);
    target.mTextViewMinimumFareLabel = Utils.findRequiredViewAsType(source, R.id.fragment_fare_details_text_view_minimum_fare_label, "field 'mTextViewMinimumFareLabel'", TextView.class);
    target.mTextViewDistanceCost = Utils.findRequiredViewAsType(source, R.id.fragment_fare_details_text_view_distance_cost, "field 'mTextViewDistanceCost'", TextView.class);
    target.mTextViewTimeCost = Utils.findRequiredViewAsType(source, R.id.fragment_fare_details_text_view_time_cost, "field 'mTextViewTimeCost'", TextView.class);
    target.mTextViewDistanceLabel = Utils.findRequiredViewAsType(source, R.id.fragment_fare_details_text_view_distance_label, "field 'mTextViewDistanceLabel'", TextView.class);
  }

  @Override
  public void unbind() {
    FareDetailsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing these fields lets the fragment outlive its view without keeping the old view tree
    // reachable.
    target.mSwitchMinimumFare = null;
    target.mTextViewBaseFareCost = null;
    target.mTextViewExtraFeesCost = null;
    target.mTextViewMinimumFareCost = null;
    target.mTextViewMinimumFareLabel = null;
    target.mTextViewDistanceCost = null;
    target.mTextViewTimeCost = null;
    target.mTextViewDistanceLabel = null;
  }
}
