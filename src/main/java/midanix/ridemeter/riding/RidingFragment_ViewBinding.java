/*
 * Assigns each view field of a RidingFragment by looking up its ID in the given root view, and
 * clears them all again in unbind. It follows ButterKnife's Unbinder contract: build one binding
 * each time the fragment's views are created, then call unbind once when they are destroyed. The
 * target field marks whether the binding is still active, and a second unbind throws.
 */
package midanix.ridemeter.riding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import midanix.ridemeter.R;

/**
 * A binder class for the {@link RidingFragment}
 *
 */
public class RidingFragment_ViewBinding implements Unbinder {

    /**
     * Set to null by unbind, which marks the binding as already cleared.
     */
    private RidingFragment target;

    /**
     * Each lookup throws if the ID is not found in source, and the quoted field name is used in
     * that error message. The typed variant also casts the view to the given class.
     */
    public RidingFragment_ViewBinding(RidingFragment target, View source) {
        this.target = target;

        // Bound as a plain View because only View behavior is needed from it.
        target.mBottomSheet = Utils.findRequiredView(source, R.id.fragment_riding_bottom_sheet, "field 'mBottomSheet'");
        target.mTextViewFareTotal = Utils.findRequiredViewAsType(source, R.id.fragment_riding_text_view_fare_total, "field 'mTextViewFareTotal'", TextView.class);

        target.mTextViewTime = Utils.findRequiredViewAsType(source, R.id.fragment_riding_text_view_time, "field 'mTextViewTime'", TextView.class);
        target.mTextViewMinuteRate = Utils.findRequiredViewAsType(source, R.id.fragment_riding_text_view_minute_rate, "field 'mTextViewMinuteRate'", TextView.class);
        target.mTextViewDistance = Utils.findRequiredViewAsType(source, R.id.fragment_riding_text_view_distance, "field 'mTextViewDistance'", TextView.class);
        target.mTextViewDistanceRate = Utils.findRequiredViewAsType(source, R.id.fragment_riding_text_view_distance_rate, "field 'mTextViewDistanceRate'", TextView.class);
        target.mTextViewDistanceUnit = Utils.findRequiredViewAsType(source, R.id.fragment_riding_text_view_distance_unit, "field 'mTextViewDistanceUnit'", TextView.class);
        target.mTextViewBaseFare = Utils.findRequiredViewAsType(source, R.id.fragment_riding_text_view_base_fare, "field 'mTextViewBaseFare'", TextView.class);
        target.mTextViewFees = Utils.findRequiredViewAsType(source, R.id.fragment_riding_text_view_fees, "field 'mTextViewFees'", TextView.class);
        target.mTextViewTimeCost = Utils.findRequiredViewAsType(source, R.id.fragment_riding_text_view_time_cost, "field 'mTextViewTimeCost'", TextView.class);
        target.mTextViewDistanceCost = Utils.findRequiredViewAsType(source, R.id.fragment_riding_text_view_distance_cost, "field 'mTextViewDistanceCost'", TextView.class);

        target.mTextViewStatus = Utils.findRequiredViewAsType(source, R.id.fragment_riding_text_view_status, "field 'mTextViewStatus'", TextView.class);
        // Looked up as a LinearLayout, so the layout element with this ID must be one.
        target.mLinearLayoutDistanceTime = Utils.findRequiredViewAsType(source, R.id.fragment_riding_linear_layout_distance_time_container, "field 'mLinearLayoutDistanceTime'", LinearLayout.class);

        // Typed as Button, so the element with this ID must be a Button or a subclass of it.
        target.mButtonSurgeMultiplier = Utils.findRequiredViewAsType(source, R.id.fragment_riding_button_surge_multiplier, "field 'mButtonSurgeMultiplier'", Button.class);

        // Search
        target.mAutocompleteContainer = Utils.findRequiredView(source, R.id.place_autocomplete_container, "field 'mAutocompleteContainer'");
        target.mDestinationContainer = Utils.findRequiredView(source, R.id.fragment_riding_destination_container, "field 'mDestinationContainer'");
        target.mDestinationTextView = Utils.findRequiredViewAsType(source, R.id.fragment_riding_destination_text_view, "field 'mDestinationTextView'", TextView.class);
        target.mClearDestinationView = Utils.findRequiredView(source, R.id.fragment_riding_clear_destination, "field 'mClearDestinationView'");

        // The map container is bound last, as a plain View.
        target.mMapContainer = Utils.findRequiredView(source, R.id.fragment_riding_map_container, "field 'mMapContainer'");
    }

    @Override
    public void unbind() {
        // A local copy keeps the fragment reachable for the clearing below after the field is
        // nulled.
        RidingFragment target = this.target;
        // Unbinding twice is an error and not a no-op, so callers must unbind exactly once per
        // binding.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared first, so that even if a later step fails, the binding already counts as
        // unbound.
        this.target = null;

        // Nulling every field lets the destroyed view hierarchy be garbage collected while the
        // fragment itself stays alive. Each field bound in the constructor must be cleared here.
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

        // Search
        target.mAutocompleteContainer = null;
        target.mDestinationContainer = null;
        target.mDestinationTextView = null;
        target.mClearDestinationView = null;

        target.mMapContainer = null;
    }
}
