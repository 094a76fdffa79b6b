/*
 * Binds the edit-custom-fare layout's views into the fields of an EditCustomFareFragment, and
 * clears them again. The constructor looks each view up by id under the given root and checks its
 * type, so any view that is missing or of the wrong type throws during construction. unbind nulls
 * those same fields, so the fragment stops holding its views. It may run once per instance.
 */
package midanix.ridemeter.custom_fare;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import midanix.ridemeter.R;

public class EditCustomFareFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; null afterwards marks the bindings as cleared.
   */
  private EditCustomFareFragment target;

  /**
   * source must be the inflated root that contains every id looked up below.
   */
  public EditCustomFareFragment_ViewBinding(EditCustomFareFragment target, View source) {
    this.target = target;

    target.mEditTextFareName = Utils.findRequiredViewAsType(source, R.id.fragment_edit_custom_fare_edit_text_fare_name, "field 'mEditTextFareName'", EditText.class);
    target.mTextViewMinimumFareLabel = Utils.findRequiredViewAsType(source, R.id.fragment_edit_custom_fare_text_view_minimum_fare_label, "field 'mTextViewMinimumFareLabel'", TextView.class);
    target.mTextViewDistanceLabel = Utils.findRequiredViewAsType(source, R.id.fragment_edit_custom_fare_text_view_distance_label, "field 'mTextViewDistanceLabel'", TextView.class);
    target.mSwitchMinimumFare = Utils.findRequiredViewAsType(source, R.id.fragment_edit_custom_fare_switch_minimum_fare, "field 'mSwitchMinimumFare'", Switch.class);
    target.mSwitchMetric = Utils.findRequiredViewAsType(source, R.id.fragment_edit_custom_fare_switch_metric, "field 'mSwitchMetric'", Switch.class);
    target.mFrameFocus = Utils.findRequiredViewAsType(source, R.id.fragment_edit_custom_fare_linear_layout_focus, "field 'mFrameFocus'", FrameLayout.class);
    // The five cost inputs go into one list in a fixed order: base fare, extra fees, minimum fare,
    // distance, time. So index 0 is the base fare and index 4 is the time cost. Each lookup is
    // required, so the null filter drops nothing here.
    target.mEditTexts = Utils.listFilteringNull(
        Utils.findRequiredViewAsType(source, R.id.fragment_edit_custom_fare_edit_text_base_fare_cost, "field 'mEditTexts'", EditText.class),
        Utils.findRequiredViewAsType(source, R.id.fragment_edit_custom_fare_edit_text_extra_fees_cost, "field 'mEditTexts'", EditText.class),
        Utils.findRequiredViewAsType(source, R.id.fragment_edit_custom_fare_edit_text_minimum_fare_cost, "field 'mEditTexts'", EditText.class),
        Utils.findRequiredViewAsType(source, R.id.fragment_edit_custom_fare_edit_text_distance_cost, "field 'mEditTexts'", EditText.class),
        Utils.findRequiredViewAsType(source, R.id.fragment_edit_custom_fare_edit_text_time_cost, "field 'mEditTexts'", EditText.class));
  }

  @Override
  public void unbind() {
    EditCustomFareFragment target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEditTextFareName = null;
    target.mTextViewMinimumFareLabel = null;
    target.mTextViewDistanceLabel = null;
    target.mSwitchMinimumFare = null;
    target.mSwitchMetric = null;
    // Nulling every bound field keeps the fragment from holding the destroyed view tree after
    // unbind.
    target.mFrameFocus = null;
    target.mEditTexts = null;
  }
}
