/*
 * Ties the navigation screen layout to typed references so callers can reach its map, fare text
 * views, surge button, action buttons and bottom sheet without searching by ID themselves. Callers
 * use inflate, which inflates the layout and hands its root to bind, or call bind directly on a
 * view that is already inflated. bind looks up each required child in a fixed order and builds the
 * holder only once every one is found. If any lookup fails it stops at the first missing view and
 * throws with that view's resource name. The resulting object only holds references and keeps no
 * other state.
 */
package midanix.ridemeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.libraries.navigation.NavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import midanix.ridemeter.R;

/**
 * Immutable holder for the inflated views; the only way to get an instance is through bind, so
 * every public field is known to be set when a caller sees it.
 */
public final class NavigationFragmentBinding {
  /**
   * Kept private and exposed only through getRoot, which is the view a fragment would return as
   * its content; bind casts it to CoordinatorLayout, so the layout's top element must be that
   * type.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Every public field below is a non-null child found under the root by its matching
   * fragment_meter_navigation_* resource ID; none is looked up again after bind, so changing the
   * layout's view types or IDs means changing both the field type and the matching lookup in bind.
   */
  @NonNull
  public final FrameLayout fragmentMeterNavigationBottomSheet;

  @NonNull
  public final Button fragmentMeterNavigationButtonSurgeMultiplier;

  @NonNull
  public final TextView fragmentMeterNavigationDestinationAddress;

  @NonNull
  public final FloatingActionButton fragmentMeterNavigationFloatingActionButton;

  @NonNull
  public final FloatingActionButton fragmentMeterNavigationFloatingActionButtonEndRide;

  @NonNull
  public final FloatingActionButton fragmentMeterNavigationFloatingActionButtonSettings;

  @NonNull
  public final View fragmentMeterNavigationHorizontalDivider;

  @NonNull
  public final LinearLayout fragmentMeterNavigationLinearLayoutDistanceTimeContainer;

  @NonNull
  public final LinearLayout fragmentMeterNavigationLinearLayoutEstimateContainer;

  /**
   * Navigation view from the Google Navigation SDK, found under the map container ID.
   */
  @NonNull
  public final NavigationView fragmentMeterNavigationMapContainer;

  @NonNull
  public final LinearLayout fragmentMeterNavigationSurgeRow;

  @NonNull
  public final TextView fragmentMeterNavigationTextViewBaseFare;

  @NonNull
  public final TextView fragmentMeterNavigationTextViewClickToRevealEstimate;

  @NonNull
  public final TextView fragmentMeterNavigationTextViewDistance;

  @NonNull
  public final TextView fragmentMeterNavigationTextViewDistanceCost;

  @NonNull
  public final TextView fragmentMeterNavigationTextViewDistanceRate;

  @NonNull
  public final TextView fragmentMeterNavigationTextViewDistanceUnit;

  @NonNull
  public final TextView fragmentMeterNavigationTextViewExtras;

  @NonNull
  public final TextView fragmentMeterNavigationTextViewFareTotal;

  @NonNull
  public final TextView fragmentMeterNavigationTextViewFees;

  @NonNull
  public final TextView fragmentMeterNavigationTextViewMinuteRate;

  @NonNull
  public final TextView fragmentMeterNavigationTextViewTaxCost;

  @NonNull
  public final TextView fragmentMeterNavigationTextViewTime;

  @NonNull
  public final TextView fragmentMeterNavigationTextViewTimeCost;

  @NonNull
  public final TextView fragmentMeterNavigationTextViewTolls;

  /**
   * Bound as an ImageView, so the view carrying the tolls info ID in the layout must be an
   * ImageView or a subclass of it.
   */
  @NonNull
  public final ImageView fragmentMeterNavigationTextViewTollsInfo;

  /**
   * Private so that instances exist only after bind has checked every view; the parameter order
   * must match the argument order in bind's constructor call, since many parameters share the
   * TextView type and a swap would still compile.
   */
  private NavigationFragmentBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FrameLayout fragmentMeterNavigationBottomSheet,
      @NonNull Button fragmentMeterNavigationButtonSurgeMultiplier,
      @NonNull TextView fragmentMeterNavigationDestinationAddress,
      @NonNull FloatingActionButton fragmentMeterNavigationFloatingActionButton,
      @NonNull FloatingActionButton fragmentMeterNavigationFloatingActionButtonEndRide,
      @NonNull FloatingActionButton fragmentMeterNavigationFloatingActionButtonSettings,
      @NonNull View fragmentMeterNavigationHorizontalDivider,
      @NonNull LinearLayout fragmentMeterNavigationLinearLayoutDistanceTimeContainer,
      @NonNull LinearLayout fragmentMeterNavigationLinearLayoutEstimateContainer,
      @NonNull NavigationView fragmentMeterNavigationMapContainer,
      @NonNull LinearLayout fragmentMeterNavigationSurgeRow,
      @NonNull TextView fragmentMeterNavigationTextViewBaseFare,
      @NonNull TextView fragmentMeterNavigationTextViewClickToRevealEstimate,
      @NonNull TextView fragmentMeterNavigationTextViewDistance,
      @NonNull TextView fragmentMeterNavigationTextViewDistanceCost,
      @NonNull TextView fragmentMeterNavigationTextViewDistanceRate,
      @NonNull TextView fragmentMeterNavigationTextViewDistanceUnit,
      @NonNull TextView fragmentMeterNavigationTextViewExtras,
      @NonNull TextView fragmentMeterNavigationTextViewFareTotal,
      @NonNull TextView fragmentMeterNavigationTextViewFees,
      @NonNull TextView fragmentMeterNavigationTextViewMinuteRate,
      @NonNull TextView fragmentMeterNavigationTextViewTaxCost,
      @NonNull TextView fragmentMeterNavigationTextViewTime,
      @NonNull TextView fragmentMeterNavigationTextViewTimeCost,
      @NonNull TextView fragmentMeterNavigationTextViewTolls,
      @NonNull ImageView fragmentMeterNavigationTextViewTollsInfo) {
    this.rootView = rootView;
    this.fragmentMeterNavigationBottomSheet = fragmentMeterNavigationBottomSheet;
    this.fragmentMeterNavigationButtonSurgeMultiplier = fragmentMeterNavigationButtonSurgeMultiplier;
    this.fragmentMeterNavigationDestinationAddress = fragmentMeterNavigationDestinationAddress;
    this.fragmentMeterNavigationFloatingActionButton = fragmentMeterNavigationFloatingActionButton;
    this.fragmentMeterNavigationFloatingActionButtonEndRide = fragmentMeterNavigationFloatingActionButtonEndRide;
    this.fragmentMeterNavigationFloatingActionButtonSettings = fragmentMeterNavigationFloatingActionButtonSettings;
    this.fragmentMeterNavigationHorizontalDivider = fragmentMeterNavigationHorizontalDivider;
    this.fragmentMeterNavigationLinearLayoutDistanceTimeContainer = fragmentMeterNavigationLinearLayoutDistanceTimeContainer;
    this.fragmentMeterNavigationLinearLayoutEstimateContainer = fragmentMeterNavigationLinearLayoutEstimateContainer;
    this.fragmentMeterNavigationMapContainer = fragmentMeterNavigationMapContainer;
    this.fragmentMeterNavigationSurgeRow = fragmentMeterNavigationSurgeRow;
    this.fragmentMeterNavigationTextViewBaseFare = fragmentMeterNavigationTextViewBaseFare;
    this.fragmentMeterNavigationTextViewClickToRevealEstimate = fragmentMeterNavigationTextViewClickToRevealEstimate;
    this.fragmentMeterNavigationTextViewDistance = fragmentMeterNavigationTextViewDistance;
    this.fragmentMeterNavigationTextViewDistanceCost = fragmentMeterNavigationTextViewDistanceCost;
    this.fragmentMeterNavigationTextViewDistanceRate = fragmentMeterNavigationTextViewDistanceRate;
    this.fragmentMeterNavigationTextViewDistanceUnit = fragmentMeterNavigationTextViewDistanceUnit;
    this.fragmentMeterNavigationTextViewExtras = fragmentMeterNavigationTextViewExtras;
    this.fragmentMeterNavigationTextViewFareTotal = fragmentMeterNavigationTextViewFareTotal;
    this.fragmentMeterNavigationTextViewFees = fragmentMeterNavigationTextViewFees;
    this.fragmentMeterNavigationTextViewMinuteRate = fragmentMeterNavigationTextViewMinuteRate;
    this.fragmentMeterNavigationTextViewTaxCost = fragmentMeterNavigationTextViewTaxCost;
    this.fragmentMeterNavigationTextViewTime = fragmentMeterNavigationTextViewTime;
    this.fragmentMeterNavigationTextViewTimeCost = fragmentMeterNavigationTextViewTimeCost;
    this.fragmentMeterNavigationTextViewTolls = fragmentMeterNavigationTextViewTolls;
    this.fragmentMeterNavigationTextViewTollsInfo = fragmentMeterNavigationTextViewTollsInfo;
  }

  /**
   * Returns the same CoordinatorLayout that bind received, not a copy or a new inflation.
   */
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates the navigation layout and binds it in one step; parent may be null only when
   * attachToParent is false.
   */
  @NonNull
  public static NavigationFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout params from the
    // parent's type while returning the layout's own root; inflating with attach set to true would
    // return parent instead, which bind could not treat as the layout root.
    View root = inflater.inflate(R.layout.navigation_fragment, parent, false);
    // Attaching is done by hand after inflation; if attachToParent is true and parent is null,
    // addView throws a NullPointerException before any binding happens.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves all the required child views of an already inflated navigation layout; each lookup
   * runs in the order of the fields, and the first one that returns null ends the search.
   */
  @NonNull
  public static NavigationFragmentBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup currently being tried, so after a break it still names exactly
    // the view that was missing.
    int id;
    // The labeled block lets any failed lookup jump straight to the error path below with one
    // break, skipping the constructor call; the block's only normal exit is the return.
    missingId: {
      id = R.id.fragment_meter_navigation_bottom_sheet;
      // findChildViewById searches the views beneath rootView, not rootView itself, and its
      // generic return type is cast at this assignment, so a view with this ID but a different
      // class throws ClassCastException here rather than a missing-view error.
      FrameLayout fragmentMeterNavigationBottomSheet = ViewBindings.findChildViewById(rootView, id);
      if (fragmentMeterNavigationBottomSheet == null) {
        break missingId;
      }

      // Example of the failure order: if the bottom sheet is found but no view has the surge
      // multiplier ID, id still holds the surge multiplier ID at the break, and the exception
      // names that view even if later views are also absent.
      id = R.id.fragment_meter_navigation_button_surge_multiplier;
      Button fragmentMeterNavigationButtonSurgeMultiplier = ViewBindings.findChildViewById(rootView, id);
      if (fragmentMeterNavigationButtonSurgeMultiplier == null) {
        break missingId;
      }

      id = R.id.fragment_meter_navigation_destination_address;
      TextView fragmentMeterNavigationDestinationAddress = ViewBindings.findChildViewById(rootView, id);
      if (fragmentMeterNavigationDestinationAddress == null) {
        break missingId;
      }

      id = R.id.fragment_meter_navigation_floating_action_button;
      FloatingActionButton fragmentMeterNavigationFloatingActionButton = ViewBindings.findChildViewById(rootView, id);
      if (fragmentMeterNavigationFloatingActionButton == null) {
        break missingId;
      }

      id = R.id.fragment_meter_navigation_floating_action_button_end_ride;
      FloatingActionButton fragmentMeterNavigationFloatingActionButtonEndRide = ViewBindings.findChildViewById(rootView, id);
      if (fragmentMeterNavigationFloatingActionButtonEndRide == null) {
        break missingId;
      }

      id = R.id.fragment_meter_navigation_floating_action_button_settings;
      FloatingActionButton fragmentMeterNavigationFloatingActionButtonSettings = ViewBindings.findChildViewById(rootView, id);
      if (fragmentMeterNavigationFloatingActionButtonSettings == null) {
        break missingId;
      }

      id = R.id.fragment_meter_navigation_horizontal_divider;
      View fragmentMeterNavigationHorizontalDivider = ViewBindings.findChildViewById(rootView, id);
      if (fragmentMeterNavigationHorizontalDivider == null) {
        break missingId;
      }

      id = R.id.fragment_meter_navigation_linear_layout_distance_time_container;
      LinearLayout fragmentMeterNavigationLinearLayoutDistanceTimeContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentMeterNavigationLinearLayoutDistanceTimeContainer == null) {
        break missingId;
      }

      id = R.id.fragment_meter_navigation_linear_layout_estimate_container;
      LinearLayout fragmentMeterNavigationLinearLayoutEstimateContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentMeterNavigationLinearLayoutEstimateContainer == null) {
        break missingId;
      }

      // The map container lookup expects the Navigation SDK view, so a plain map or frame element
      // under this ID would fail at the cast rather than at the null check.
      id = R.id.fragment_meter_navigation_map_container;
      NavigationView fragmentMeterNavigationMapContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentMeterNavigationMapContainer == null) {
        break missingId;
      }

      id = R.id.fragment_meter_navigation_surge_row;
      LinearLayout fragmentMeterNavigationSurgeRow = ViewBindings.findChildViewById(rootView, id);
      if (fragmentMeterNavigationSurgeRow == null) {
        break missingId;
      }

      id = R.id.fragment_meter_navigation_text_view_base_fare;
      TextView fragmentMeterNavigationTextViewBaseFare = ViewBindings.findChildViewById(rootView, id);
      if (fragmentMeterNavigationTextViewBaseFare == null) {
        break missingId;
      }

      id = R.id.fragment_meter_navigation_text_view_click_to_reveal_estimate;
      TextView fragmentMeterNavigationTextViewClickToRevealEstimate = ViewBindings.findChildViewById(rootView, id);
      if (fragmentMeterNavigationTextViewClickToRevealEstimate == null) {
        break missingId;
      }

      id = R.id.fragment_meter_navigation_text_view_distance;
      TextView fragmentMeterNavigationTextViewDistance = ViewBindings.findChildViewById(rootView, id);
      if (fragmentMeterNavigationTextViewDistance == null) {
        break missingId;
      }

      id = R.id.fragment_meter_navigation_text_view_distance_cost;
      TextView fragmentMeterNavigationTextViewDistanceCost = ViewBindings.findChildViewById(rootView, id);
      if (fragmentMeterNavigationTextViewDistanceCost == null) {
        break missingId;
      }

      id = R.id.fragment_meter_navigation_text_view_distance_rate;
      TextView fragmentMeterNavigationTextViewDistanceRate = ViewBindings.findChildViewById(rootView, id);
      if (fragmentMeterNavigationTextViewDistanceRate == null) {
        break missingId;
      }

      id = R.id.fragment_meter_navigation_text_view_distance_unit;
      TextView fragmentMeterNavigationTextViewDistanceUnit = ViewBindings.findChildViewById(rootView, id);
      if (fragmentMeterNavigationTextViewDistanceUnit == null) {
        break missingId;
      }

      id = R.id.fragment_meter_navigation_text_view_extras;
      TextView fragmentMeterNavigationTextViewExtras = ViewBindings.findChildViewById(rootView, id);
      if (fragmentMeterNavigationTextViewExtras == null) {
        break missingId;
      }

      id = R.id.fragment_meter_navigation_text_view_fare_total;
      TextView fragmentMeterNavigationTextViewFareTotal = ViewBindings.findChildViewById(rootView, id);
      if (fragmentMeterNavigationTextViewFareTotal == null) {
        break missingId;
      }

      id = R.id.fragment_meter_navigation_text_view_fees;
      TextView fragmentMeterNavigationTextViewFees = ViewBindings.findChildViewById(rootView, id);
      if (fragmentMeterNavigationTextViewFees == null) {
        break missingId;
      }

      id = R.id.fragment_meter_navigation_text_view_minute_rate;
      TextView fragmentMeterNavigationTextViewMinuteRate = ViewBindings.findChildViewById(rootView, id);
      if (fragmentMeterNavigationTextViewMinuteRate == null) {
        break missingId;
      }

      id = R.id.fragment_meter_navigation_text_view_tax_cost;
      TextView fragmentMeterNavigationTextViewTaxCost = ViewBindings.findChildViewById(rootView, id);
      if (fragmentMeterNavigationTextViewTaxCost == null) {
        break missingId;
      }

      id = R.id.fragment_meter_navigation_text_view_time;
      TextView fragmentMeterNavigationTextViewTime = ViewBindings.findChildViewById(rootView, id);
      if (fragmentMeterNavigationTextViewTime == null) {
        break missingId;
      }

      id = R.id.fragment_meter_navigation_text_view_time_cost;
      TextView fragmentMeterNavigationTextViewTimeCost = ViewBindings.findChildViewById(rootView, id);
      if (fragmentMeterNavigationTextViewTimeCost == null) {
        break missingId;
      }

      id = R.id.fragment_meter_navigation_text_view_tolls;
      TextView fragmentMeterNavigationTextViewTolls = ViewBindings.findChildViewById(rootView, id);
      if (fragmentMeterNavigationTextViewTolls == null) {
        break missingId;
      }

      // Last required view; reaching past this check means every field has a value and the
      // constructor can be called.
      id = R.id.fragment_meter_navigation_text_view_tolls_info;
      ImageView fragmentMeterNavigationTextViewTollsInfo = ViewBindings.findChildViewById(rootView, id);
      if (fragmentMeterNavigationTextViewTollsInfo == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a CoordinatorLayout; any other root type
      // throws ClassCastException even when all children were found.
      return new NavigationFragmentBinding((CoordinatorLayout) rootView,
          fragmentMeterNavigationBottomSheet, fragmentMeterNavigationButtonSurgeMultiplier,
          fragmentMeterNavigationDestinationAddress, fragmentMeterNavigationFloatingActionButton,
          fragmentMeterNavigationFloatingActionButtonEndRide,
          fragmentMeterNavigationFloatingActionButtonSettings,
          fragmentMeterNavigationHorizontalDivider,
          fragmentMeterNavigationLinearLayoutDistanceTimeContainer,
          fragmentMeterNavigationLinearLayoutEstimateContainer,
          fragmentMeterNavigationMapContainer, fragmentMeterNavigationSurgeRow,
          fragmentMeterNavigationTextViewBaseFare, fragmentMeterNavigationTextViewClickToRevealEstimate,
          fragmentMeterNavigationTextViewDistance, fragmentMeterNavigationTextViewDistanceCost,
          fragmentMeterNavigationTextViewDistanceRate, fragmentMeterNavigationTextViewDistanceUnit,
          fragmentMeterNavigationTextViewExtras, fragmentMeterNavigationTextViewFareTotal,
          fragmentMeterNavigationTextViewFees, fragmentMeterNavigationTextViewMinuteRate,
          fragmentMeterNavigationTextViewTaxCost, fragmentMeterNavigationTextViewTime,
          fragmentMeterNavigationTextViewTimeCost, fragmentMeterNavigationTextViewTolls,
          fragmentMeterNavigationTextViewTollsInfo);
    }
    // Converts the failing numeric ID into its full resource name, in the form package:id/entry,
    // so the message says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // The message reads "Missing required view with ID: " followed by that name, for example
    // ending in id/fragment_meter_navigation_tolls when the tolls view is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
