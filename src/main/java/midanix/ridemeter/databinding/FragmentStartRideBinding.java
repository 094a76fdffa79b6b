/*
 * Binds the views of the fragment_start_ride layout, whose root must be a LinearLayout, to typed
 * final fields. inflate builds the layout and passes its root to bind. bind casts the root, then
 * looks up nine required children in a fixed order and either constructs the binding or throws a
 * NullPointerException naming the first absent id. The root is exposed twice, through getRoot and
 * through fragmentStartRideContainer, and both refer to the same view.
 */
package midanix.ridemeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.ads.AdView;
import com.google.android.material.button.MaterialButtonToggleGroup;

import midanix.ridemeter.R;

public final class FragmentStartRideBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout fragmentStartRideContainer;

  @NonNull
  public final ProgressBar fragmentStartRideProgressBar;

  @NonNull
  public final AdView startRideAdView;

  @NonNull
  public final Button startRideFragmentButtonGoOffline;

  @NonNull
  public final Button startRideFragmentButtonGoOnline;

  @NonNull
  public final Button startRideFragmentButtonStartRide;

  @NonNull
  public final TextView startRideFragmentFleetStatusText;

  @NonNull
  public final RecyclerView startRideFragmentRecyclerViewTripType;

  @NonNull
  public final SwipeRefreshLayout startRideFragmentSwipeRefreshLayout;

  @NonNull
  public final MaterialButtonToggleGroup startRideFragmentToggle;

  /**
   * Only bind calls this, after every lookup succeeded. The three Button parameters share a type,
   * so swapping them at the call site compiles but wires the wrong buttons.
   */
  private FragmentStartRideBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout fragmentStartRideContainer,
      @NonNull ProgressBar fragmentStartRideProgressBar, @NonNull AdView startRideAdView,
      @NonNull Button startRideFragmentButtonGoOffline,
      @NonNull Button startRideFragmentButtonGoOnline,
      @NonNull Button startRideFragmentButtonStartRide,
      @NonNull TextView startRideFragmentFleetStatusText,
      @NonNull RecyclerView startRideFragmentRecyclerViewTripType,
      @NonNull SwipeRefreshLayout startRideFragmentSwipeRefreshLayout,
      @NonNull MaterialButtonToggleGroup startRideFragmentToggle) {
    this.rootView = rootView;
    this.fragmentStartRideContainer = fragmentStartRideContainer;
    this.fragmentStartRideProgressBar = fragmentStartRideProgressBar;
    this.startRideAdView = startRideAdView;
    this.startRideFragmentButtonGoOffline = startRideFragmentButtonGoOffline;
    this.startRideFragmentButtonGoOnline = startRideFragmentButtonGoOnline;
    this.startRideFragmentButtonStartRide = startRideFragmentButtonStartRide;
    this.startRideFragmentFleetStatusText = startRideFragmentFleetStatusText;
    this.startRideFragmentRecyclerViewTripType = startRideFragmentRecyclerViewTripType;
    this.startRideFragmentSwipeRefreshLayout = startRideFragmentSwipeRefreshLayout;
    this.startRideFragmentToggle = startRideFragmentToggle;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * As in the riding binding, inflates without attaching, so that the layout's LinearLayout root,
   * not the parent, is returned and passed to bind. A true flag needs a non-null parent for
   * addView.
   */
  @NonNull
  public static FragmentStartRideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_start_ride, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires the LinearLayout root of fragment_start_ride. A different root type fails at the
   * first cast, before any lookup or missing-view check runs.
   */
  @NonNull
  public static FragmentStartRideBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    missingId: {
      // Cast rather than looked up, because the container is the root itself, not a descendant of
      // it.
      LinearLayout fragmentStartRideContainer = (LinearLayout) rootView;

      // If the progress bar is found but the ad view is not, the break leaves id at
      // start_ride_ad_view and the message reports that name. The remaining seven views are never
      // searched.
      id = R.id.fragment_start_ride_progress_bar;
      ProgressBar fragmentStartRideProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (fragmentStartRideProgressBar == null) {
        break missingId;
      }

      id = R.id.start_ride_ad_view;
      AdView startRideAdView = ViewBindings.findChildViewById(rootView, id);
      if (startRideAdView == null) {
        break missingId;
      }

      id = R.id.start_ride_fragment_button_go_offline;
      Button startRideFragmentButtonGoOffline = ViewBindings.findChildViewById(rootView, id);
      if (startRideFragmentButtonGoOffline == null) {
        break missingId;
      }

      id = R.id.start_ride_fragment_button_go_online;
      Button startRideFragmentButtonGoOnline = ViewBindings.findChildViewById(rootView, id);
      if (startRideFragmentButtonGoOnline == null) {
        break missingId;
      }

      id = R.id.start_ride_fragment_button_start_ride;
      Button startRideFragmentButtonStartRide = ViewBindings.findChildViewById(rootView, id);
      if (startRideFragmentButtonStartRide == null) {
        break missingId;
      }

      id = R.id.start_ride_fragment_fleet_status_text;
      TextView startRideFragmentFleetStatusText = ViewBindings.findChildViewById(rootView, id);
      if (startRideFragmentFleetStatusText == null) {
        break missingId;
      }

      id = R.id.start_ride_fragment_recycler_view_trip_type;
      RecyclerView startRideFragmentRecyclerViewTripType = ViewBindings.findChildViewById(rootView, id);
      if (startRideFragmentRecyclerViewTripType == null) {
        break missingId;
      }

      id = R.id.start_ride_fragment_swipe_refresh_layout;
      SwipeRefreshLayout startRideFragmentSwipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (startRideFragmentSwipeRefreshLayout == null) {
        break missingId;
      }

      id = R.id.start_ride_fragment_toggle;
      MaterialButtonToggleGroup startRideFragmentToggle = ViewBindings.findChildViewById(rootView, id);
      if (startRideFragmentToggle == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded. rootView is cast a second time here to fill
      // the private root field, so both root references point to one object.
      return new FragmentStartRideBinding((LinearLayout) rootView, fragmentStartRideContainer,
          fragmentStartRideProgressBar, startRideAdView, startRideFragmentButtonGoOffline,
          startRideFragmentButtonGoOnline, startRideFragmentButtonStartRide,
          startRideFragmentFleetStatusText, startRideFragmentRecyclerViewTripType,
          startRideFragmentSwipeRefreshLayout, startRideFragmentToggle);
    }
    // id is definitely assigned at every break, so getResourceName receives the id of the first
    // view whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
