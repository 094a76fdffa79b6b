/*
 * Binds the views of the fragment_riding layout, whose root must be a CoordinatorLayout, to typed
 * final fields so callers reach them without repeated lookups. Control enters through inflate,
 * which builds the layout and hands its root to bind, or through bind directly on an already
 * inflated root. bind looks up each required child in a fixed order. It either passes all of them
 * to the private constructor, or stops at the first absent one and throws a NullPointerException
 * naming its resource. Once built, the binding holds no state beyond these references and the root
 * returned by getRoot.
 */
package midanix.ridemeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.search.SearchBar;

import midanix.ridemeter.R;

/**
 * Final, with a private constructor, so an instance exists only when bind found every view; there
 * is never a partially filled binding.
 */
public final class FragmentRidingBinding {
  /**
   * Exposed only through getRoot. It is typed CoordinatorLayout because bind casts the given view
   * to that class, and any other root type fails at that cast after all child lookups succeed.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Every public field is assigned once, in the private constructor, from a view that bind has
   * already checked is non-null. Holders of a binding may therefore read these fields without null
   * checks.
   */
  @NonNull
  public final AdView fragmentRidingBannerAdView;

  @NonNull
  public final FrameLayout fragmentRidingBottomSheet;

  @NonNull
  public final Guideline fragmentRidingBottomSheetGuideline;

  @NonNull
  public final Button fragmentRidingButtonSurgeMultiplier;

  /**
   * Declared as plain View, so a view of any class carrying this id satisfies the binding.
   */
  @NonNull
  public final View fragmentRidingHorizontalDivider;

  @NonNull
  public final LinearLayout fragmentRidingLinearLayoutDistanceTimeContainer;

  @NonNull
  public final LinearLayout fragmentRidingLinearLayoutEstimateContainer;

  @NonNull
  public final FrameLayout fragmentRidingMapContainer;

  @NonNull
  public final FloatingActionButton fragmentRidingNavigationButton;

  @NonNull
  public final SearchBar fragmentRidingSearch;

  @NonNull
  public final FloatingActionButton fragmentRidingSettingsButton;

  @NonNull
  public final LinearLayout fragmentRidingSurgeRow;

  @NonNull
  public final TextView fragmentRidingTextViewBaseFare;

  @NonNull
  public final TextView fragmentRidingTextViewClickToRevealEstimate;

  @NonNull
  public final TextView fragmentRidingTextViewDistance;

  @NonNull
  public final TextView fragmentRidingTextViewDistanceCost;

  @NonNull
  public final TextView fragmentRidingTextViewDistanceRate;

  @NonNull
  public final TextView fragmentRidingTextViewDistanceUnit;

  @NonNull
  public final TextView fragmentRidingTextViewExtras;

  @NonNull
  public final TextView fragmentRidingTextViewFareTotal;

  @NonNull
  public final TextView fragmentRidingTextViewFees;

  @NonNull
  public final TextView fragmentRidingTextViewMinuteRate;

  @NonNull
  public final TextView fragmentRidingTextViewTaxCost;

  @NonNull
  public final TextView fragmentRidingTextViewTime;

  @NonNull
  public final TextView fragmentRidingTextViewTimeCost;

  @NonNull
  public final TextView fragmentRidingTextViewTolls;

  /**
   * Only bind calls this, and only after every lookup succeeded. Argument order must match the
   * call in bind exactly: fourteen parameters are TextViews and several others share types, so
   * swapping two of them would still compile but would wire the wrong views to these fields.
   */
  private FragmentRidingBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AdView fragmentRidingBannerAdView, @NonNull FrameLayout fragmentRidingBottomSheet,
      @NonNull Guideline fragmentRidingBottomSheetGuideline,
      @NonNull Button fragmentRidingButtonSurgeMultiplier, @NonNull View fragmentRidingHorizontalDivider,
      @NonNull LinearLayout fragmentRidingLinearLayoutDistanceTimeContainer,
      @NonNull LinearLayout fragmentRidingLinearLayoutEstimateContainer,
      @NonNull FrameLayout fragmentRidingMapContainer,
      @NonNull FloatingActionButton fragmentRidingNavigationButton,
      @NonNull SearchBar fragmentRidingSearch,
      @NonNull FloatingActionButton fragmentRidingSettingsButton,
      @NonNull LinearLayout fragmentRidingSurgeRow,
      @NonNull TextView fragmentRidingTextViewBaseFare,
      @NonNull TextView fragmentRidingTextViewClickToRevealEstimate,
      @NonNull TextView fragmentRidingTextViewDistance,
      @NonNull TextView fragmentRidingTextViewDistanceCost,
      @NonNull TextView fragmentRidingTextViewDistanceRate,
      @NonNull TextView fragmentRidingTextViewDistanceUnit,
      @NonNull TextView fragmentRidingTextViewExtras,
      @NonNull TextView fragmentRidingTextViewFareTotal,
      @NonNull TextView fragmentRidingTextViewFees,
      @NonNull TextView fragmentRidingTextViewMinuteRate,
      @NonNull TextView fragmentRidingTextViewTaxCost, @NonNull TextView fragmentRidingTextViewTime,
      @NonNull TextView fragmentRidingTextViewTimeCost,
      @NonNull TextView fragmentRidingTextViewTolls) {
    this.rootView = rootView;
    this.fragmentRidingBannerAdView = fragmentRidingBannerAdView;
    this.fragmentRidingBottomSheet = fragmentRidingBottomSheet;
    this.fragmentRidingBottomSheetGuideline = fragmentRidingBottomSheetGuideline;
    this.fragmentRidingButtonSurgeMultiplier = fragmentRidingButtonSurgeMultiplier;
    this.fragmentRidingHorizontalDivider = fragmentRidingHorizontalDivider;
    this.fragmentRidingLinearLayoutDistanceTimeContainer = fragmentRidingLinearLayoutDistanceTimeContainer;
    this.fragmentRidingLinearLayoutEstimateContainer = fragmentRidingLinearLayoutEstimateContainer;
    this.fragmentRidingMapContainer = fragmentRidingMapContainer;
    this.fragmentRidingNavigationButton = fragmentRidingNavigationButton;
    this.fragmentRidingSearch = fragmentRidingSearch;
    this.fragmentRidingSettingsButton = fragmentRidingSettingsButton;
    this.fragmentRidingSurgeRow = fragmentRidingSurgeRow;
    this.fragmentRidingTextViewBaseFare = fragmentRidingTextViewBaseFare;
    this.fragmentRidingTextViewClickToRevealEstimate = fragmentRidingTextViewClickToRevealEstimate;
    this.fragmentRidingTextViewDistance = fragmentRidingTextViewDistance;
    this.fragmentRidingTextViewDistanceCost = fragmentRidingTextViewDistanceCost;
    this.fragmentRidingTextViewDistanceRate = fragmentRidingTextViewDistanceRate;
    this.fragmentRidingTextViewDistanceUnit = fragmentRidingTextViewDistanceUnit;
    this.fragmentRidingTextViewExtras = fragmentRidingTextViewExtras;
    this.fragmentRidingTextViewFareTotal = fragmentRidingTextViewFareTotal;
    this.fragmentRidingTextViewFees = fragmentRidingTextViewFees;
    this.fragmentRidingTextViewMinuteRate = fragmentRidingTextViewMinuteRate;
    this.fragmentRidingTextViewTaxCost = fragmentRidingTextViewTaxCost;
    this.fragmentRidingTextViewTime = fragmentRidingTextViewTime;
    this.fragmentRidingTextViewTimeCost = fragmentRidingTextViewTimeCost;
    this.fragmentRidingTextViewTolls = fragmentRidingTextViewTolls;
  }

  /**
   * Returns the CoordinatorLayout passed to bind; for inflate this is the freshly inflated layout
   * root, whether or not it was added to the parent.
   */
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with attachToRoot false regardless of the flag. The parent still supplies layout
   * parameters, and the returned view is the layout's own root rather than the parent, which is
   * what bind needs to cast. Attaching is then done by hand with addView, so passing true requires
   * a non-null parent.
   */
  @NonNull
  public static FragmentRidingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_riding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires rootView to be the layout's root. Lookups run in declaration order. The labeled block
   * lets any null result jump straight past the constructor call, so the code after the block runs
   * only on failure.
   */
  @NonNull
  public static FragmentRidingBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // For example, if the ad view is found but fragment_riding_bottom_sheet is absent, id holds
    // the bottom sheet's id when the second lookup returns null. The break skips every later
    // lookup, and the message ends with a name of the form
    // package:id/fragment_riding_bottom_sheet. With several views absent, only the earliest in
    // this order is reported.
    missingId: {
      id = R.id.fragment_riding_banner_ad_view;
      // findChildViewById searches beneath rootView. A view with a matching id but a class other
      // than the declared type would fail with a ClassCastException at this assignment, not with
      // the missing-view error.
      AdView fragmentRidingBannerAdView = ViewBindings.findChildViewById(rootView, id);
      if (fragmentRidingBannerAdView == null) {
        break missingId;
      }

      id = R.id.fragment_riding_bottom_sheet;
      FrameLayout fragmentRidingBottomSheet = ViewBindings.findChildViewById(rootView, id);
      if (fragmentRidingBottomSheet == null) {
        break missingId;
      }

      id = R.id.fragment_riding_bottom_sheet_guideline;
      Guideline fragmentRidingBottomSheetGuideline = ViewBindings.findChildViewById(rootView, id);
      if (fragmentRidingBottomSheetGuideline == null) {
        break missingId;
      }

      id = R.id.fragment_riding_button_surge_multiplier;
      Button fragmentRidingButtonSurgeMultiplier = ViewBindings.findChildViewById(rootView, id);
      if (fragmentRidingButtonSurgeMultiplier == null) {
        break missingId;
      }

      id = R.id.fragment_riding_horizontal_divider;
      View fragmentRidingHorizontalDivider = ViewBindings.findChildViewById(rootView, id);
      if (fragmentRidingHorizontalDivider == null) {
        break missingId;
      }

      id = R.id.fragment_riding_linear_layout_distance_time_container;
      LinearLayout fragmentRidingLinearLayoutDistanceTimeContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentRidingLinearLayoutDistanceTimeContainer == null) {
        break missingId;
      }

      id = R.id.fragment_riding_linear_layout_estimate_container;
      LinearLayout fragmentRidingLinearLayoutEstimateContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentRidingLinearLayoutEstimateContainer == null) {
        break missingId;
      }

      id = R.id.fragment_riding_map_container;
      FrameLayout fragmentRidingMapContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentRidingMapContainer == null) {
        break missingId;
      }

      id = R.id.fragment_riding_navigation_button;
      FloatingActionButton fragmentRidingNavigationButton = ViewBindings.findChildViewById(rootView, id);
      if (fragmentRidingNavigationButton == null) {
        break missingId;
      }

      id = R.id.fragment_riding_search;
      SearchBar fragmentRidingSearch = ViewBindings.findChildViewById(rootView, id);
      if (fragmentRidingSearch == null) {
        break missingId;
      }

      id = R.id.fragment_riding_settings_button;
      FloatingActionButton fragmentRidingSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (fragmentRidingSettingsButton == null) {
        break missingId;
      }

      id = R.id.fragment_riding_surge_row;
      LinearLayout fragmentRidingSurgeRow = ViewBindings.findChildViewById(rootView, id);
      if (fragmentRidingSurgeRow == null) {
        break missingId;
      }

      id = R.id.fragment_riding_text_view_base_fare;
      TextView fragmentRidingTextViewBaseFare = ViewBindings.findChildViewById(rootView, id);
      if (fragmentRidingTextViewBaseFare == null) {
        break missingId;
      }

      id = R.id.fragment_riding_text_view_click_to_reveal_estimate;
      TextView fragmentRidingTextViewClickToRevealEstimate = ViewBindings.findChildViewById(rootView, id);
      if (fragmentRidingTextViewClickToRevealEstimate == null) {
        break missingId;
      }

      id = R.id.fragment_riding_text_view_distance;
      TextView fragmentRidingTextViewDistance = ViewBindings.findChildViewById(rootView, id);
      if (fragmentRidingTextViewDistance == null) {
        break missingId;
      }

      id = R.id.fragment_riding_text_view_distance_cost;
      TextView fragmentRidingTextViewDistanceCost = ViewBindings.findChildViewById(rootView, id);
      if (fragmentRidingTextViewDistanceCost == null) {
        break missingId;
      }

      id = R.id.fragment_riding_text_view_distance_rate;
      TextView fragmentRidingTextViewDistanceRate = ViewBindings.findChildViewById(rootView, id);
      if (fragmentRidingTextViewDistanceRate == null) {
        break missingId;
      }

      id = R.id.fragment_riding_text_view_distance_unit;
      TextView fragmentRidingTextViewDistanceUnit = ViewBindings.findChildViewById(rootView, id);
      if (fragmentRidingTextViewDistanceUnit == null) {
        break missingId;
      }

      id = R.id.fragment_riding_text_view_extras;
      TextView fragmentRidingTextViewExtras = ViewBindings.findChildViewById(rootView, id);
      if (fragmentRidingTextViewExtras == null) {
        break missingId;
      }

      id = R.id.fragment_riding_text_view_fare_total;
      TextView fragmentRidingTextViewFareTotal = ViewBindings.findChildViewById(rootView, id);
      if (fragmentRidingTextViewFareTotal == null) {
        break missingId;
      }

      id = R.id.fragment_riding_text_view_fees;
      TextView fragmentRidingTextViewFees = ViewBindings.findChildViewById(rootView, id);
      if (fragmentRidingTextViewFees == null) {
        break missingId;
      }

      id = R.id.fragment_riding_text_view_minute_rate;
      TextView fragmentRidingTextViewMinuteRate = ViewBindings.findChildViewById(rootView, id);
      if (fragmentRidingTextViewMinuteRate == null) {
        break missingId;
      }

      id = R.id.fragment_riding_text_view_tax_cost;
      TextView fragmentRidingTextViewTaxCost = ViewBindings.findChildViewById(rootView, id);
      if (fragmentRidingTextViewTaxCost == null) {
        break missingId;
      }

      id = R.id.fragment_riding_text_view_time;
      TextView fragmentRidingTextViewTime = ViewBindings.findChildViewById(rootView, id);
      if (fragmentRidingTextViewTime == null) {
        break missingId;
      }

      id = R.id.fragment_riding_text_view_time_cost;
      TextView fragmentRidingTextViewTimeCost = ViewBindings.findChildViewById(rootView, id);
      if (fragmentRidingTextViewTimeCost == null) {
        break missingId;
      }

      id = R.id.fragment_riding_text_view_tolls;
      TextView fragmentRidingTextViewTolls = ViewBindings.findChildViewById(rootView, id);
      if (fragmentRidingTextViewTolls == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded. The CoordinatorLayout cast is the last check and
      // throws ClassCastException for any other root type.
      return new FragmentRidingBinding((CoordinatorLayout) rootView, fragmentRidingBannerAdView,
          fragmentRidingBottomSheet, fragmentRidingBottomSheetGuideline,
          fragmentRidingButtonSurgeMultiplier, fragmentRidingHorizontalDivider,
          fragmentRidingLinearLayoutDistanceTimeContainer,
          fragmentRidingLinearLayoutEstimateContainer, fragmentRidingMapContainer,
          fragmentRidingNavigationButton, fragmentRidingSearch, fragmentRidingSettingsButton,
          fragmentRidingSurgeRow, fragmentRidingTextViewBaseFare,
          fragmentRidingTextViewClickToRevealEstimate, fragmentRidingTextViewDistance,
          fragmentRidingTextViewDistanceCost, fragmentRidingTextViewDistanceRate,
          fragmentRidingTextViewDistanceUnit, fragmentRidingTextViewExtras,
          fragmentRidingTextViewFareTotal, fragmentRidingTextViewFees,
          fragmentRidingTextViewMinuteRate, fragmentRidingTextViewTaxCost,
          fragmentRidingTextViewTime, fragmentRidingTextViewTimeCost,
          fragmentRidingTextViewTolls);
    }
    // getResourceName turns the int id into its package:type/entry name so the message is
    // readable. id is definitely assigned at every break, so it always holds the id of the lookup
    // that failed.
    String missingId = rootView.getResources().getResourceName(id);
    // Fails at bind time, rather than leaving a null field for later code to hit.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
