/*
 * Connects HistoryDetailFragment's view fields to the views in its inflated layout, then
 * disconnects them again. ButterKnife.bind in the fragment's onViewCreated creates this class; the
 * constructor finds each view by id in source and assigns it to the matching field, and any
 * missing id or mismatched type throws with the quoted field description. unbind, called from
 * onDestroyView, sets the same fields to null and clears the stored target, so a second unbind
 * throws.
 */
package midanix.ridemeter.history_detail;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import midanix.ridemeter.R;

public class HistoryDetailFragment_ViewBinding implements Unbinder {
  /**
   * Holds the target only between construction and unbind; null here means the bindings have
   * already been cleared.
   */
  private HistoryDetailFragment target;

  /**
   * Every view listed here must be in the layout; a single missing id fails the whole bind with an
   * exception rather than leaving that field null.
   */
  @UiThread
  public HistoryDetailFragment_ViewBinding(HistoryDetailFragment target, View source) {
    this.target = target;

    // The bottom sheet is bound as a plain View, because the fragment only passes it to
    // BottomSheetBehavior.from.
    target.mBottomSheet = Utils.findRequiredView(source, R.id.fragment_history_detail_bottom_sheet, "field 'mBottomSheet'");
    target.mTextViewFareTotal = Utils.findRequiredViewAsType(source, R.id.fragment_history_detail_text_view_fare_total, "field 'mTextViewFareTotal'", TextView.class);
    target.mTextViewTime = Utils.findRequiredViewAsType(source, R.id.fragment_history_detail_text_view_time, "field 'mTextViewTime'", TextView.class);
    target.mTextViewMinuteRate = Utils.findRequiredViewAsType(source, R.id.fragment_history_detail_text_view_minute_rate, "field 'mTextViewMinuteRate'", TextView.class);
    target.mTextViewDistance = Utils.findRequiredViewAsType(source, R.id.fragment_history_detail_text_view_distance, "field 'mTextViewDistance'", TextView.class);
    target.mTextViewDistanceRate = Utils.findRequiredViewAsType(source, R.id.fragment_history_detail_text_view_distance_rate, "field 'mTextViewDistanceRate'", TextView.class);
    target.mTextViewDistanceUnit = Utils.findRequiredViewAsType(source, R.id.fragment_history_detail_text_view_distance_unit, "field 'mTextViewDistanceUnit'", TextView.class);
    target.mTextViewBaseFare = Utils.findRequiredViewAsType(source, R.id.fragment_history_detail_text_view_base_fare, "field 'mTextViewBaseFare'", TextView.class);
    target.mTextViewFees = Utils.findRequiredViewAsType(source, R.id.fragment_history_detail_text_view_fees, "field 'mTextViewFees'", TextView.class);
    target.mTextViewTimeCost = Utils.findRequiredViewAsType(source, R.id.fragment_history_detail_text_view_time_cost, "field 'mTextViewTimeCost'", TextView.class);
    target.mTextViewDistanceCost = Utils.findRequiredViewAsType(source, R.id.fragment_history_detail_text_view_distance_cost, "field 'mTextViewDistanceCost'", TextView.class);
    target.mTextViewStatus = Utils.findRequiredViewAsType(source, R.id.fragment_history_detail_text_view_status, "field 'mTextViewStatus'", TextView.class);
    target.mLinearLayoutDistanceTime = Utils.findRequiredViewAsType(source, R.id.fragment_history_detail_linear_layout_distance_time_container, "field 'mLinearLayoutDistanceTime'", LinearLayout.class);
    target.mButtonSurgeMultiplier = Utils.findRequiredViewAsType(source, R.id.fragment_history_detail_button_surge_multiplier, "field 'mButtonSurgeMultiplier'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HistoryDetailFragment target = this.target;
    // Guards against a second unbind, which would otherwise quietly null the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling these fields releases the views of the destroyed hierarchy; any access to them
    // before the next bind gives a NullPointerException.
    target.mBottomSheet = null;
    target.mTextViewFareTotal = null;
    target.mTextViewTime = null;
    target.mTextViewMinuteRate = null;
    target.mTextViewDistance = null;
    target.mTextViewDistanceRate = null;
    target.mTextViewDistanceUnit = null;
    target.mTextViewBaseFare = null;
    target.mTextViewFees = null;
    target.mTextViewTimeCost = null;
    target.mTextViewDistanceCost = null;
    target.mTextViewStatus = null;
    target.mLinearLayoutDistanceTime = null;
    target.mButtonSurgeMultiplier = null;
  }
}
