/*
 * Connects a start-ride fragment's view fields to views in its layout and clears them again on
 * unbind. The constructor looks up four required views by id and casts each to its expected type.
 * unbind may run only once per binding, and afterwards the fragment's fields are null.
 */
package midanix.ridemeter.start_ride;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import midanix.ridemeter.R;

public class StartRideFragment_ViewBinding implements Unbinder {
  private StartRideFragment target;

  public StartRideFragment_ViewBinding(StartRideFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent from source or the view has another type,
    // and it names the field in the message.
    target.mTripTypeRecyclerView = Utils.findRequiredViewAsType(source, R.id.start_ride_fragment_recycler_view_trip_type, "field 'mTripTypeRecyclerView'", RecyclerView.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.start_ride_fragment_swipe_refresh_layout, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.mButtonStartRide = Utils.findRequiredViewAsType(source, R.id.start_ride_fragment_button_start_ride, "field 'mButtonStartRide'", Button.class);
    target.mLinearLayoutToggle = Utils.findRequiredViewAsType(source, R.id.start_ride_fragment_toggle, "field 'mLinearLayoutToggle'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    StartRideFragment target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTripTypeRecyclerView = null;
    target.mSwipeRefreshLayout = null;
    target.mButtonStartRide = null;
    target.mLinearLayoutToggle = null;
  }
}
