/*
 * Wraps the refreshable list layout: bind takes an already inflated view whose root is a
 * SwipeRefreshLayout and finds the RecyclerView beneath it by ID. The root serves as both the
 * private root reference and the public swipe-refresh field.
 */
package midanix.ridemeter.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import midanix.ridemeter.R;

public final class RecyclerViewWithRefreshBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  private RecyclerViewWithRefreshBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull RecyclerView recyclerView, @NonNull SwipeRefreshLayout swipeRefreshLayout) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.swipeRefreshLayout = swipeRefreshLayout;
  }

  @NonNull
  public static RecyclerViewWithRefreshBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Only one child is required, so the labeled block has a single check, and a missing list
      // throws with the recycler view ID's name.
      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The root itself is the refresh layout and is not searched for by ID; a root of any other
      // type throws ClassCastException.
      SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView;

      return new RecyclerViewWithRefreshBinding((SwipeRefreshLayout) rootView, recyclerView,
          swipeRefreshLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
