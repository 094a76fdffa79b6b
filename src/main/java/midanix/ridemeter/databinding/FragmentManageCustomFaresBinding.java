/*
 * Binds the fragment_manage_custom_fares layout, a ConstraintLayout root with a Button and a
 * RecyclerView, to an object exposing all three. inflate inflates the tree, attaches it to parent
 * only on request, and passes it to bind. bind looks up the Button, then the RecyclerView, and
 * throws a NullPointerException naming the first id it cannot find.
 */
package midanix.ridemeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import midanix.ridemeter.R;

public final class FragmentManageCustomFaresBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button manageCustomFaresAddButton;

  @NonNull
  public final RecyclerView manageCustomFaresRecyclerView;

  private FragmentManageCustomFaresBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button manageCustomFaresAddButton,
      @NonNull RecyclerView manageCustomFaresRecyclerView) {
    this.rootView = rootView;
    this.manageCustomFaresAddButton = manageCustomFaresAddButton;
    this.manageCustomFaresRecyclerView = manageCustomFaresRecyclerView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentManageCustomFaresBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false lets parent shape the layout params without attaching. The addView below
    // does the attaching and needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_manage_custom_fares, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentManageCustomFaresBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup so that a break leaves it on the missing view; if both views
    // are missing, only the button's id is reported.
    missingId: {
      id = R.id.manage_custom_fares_add_button;
      Button manageCustomFaresAddButton = ViewBindings.findChildViewById(rootView, id);
      if (manageCustomFaresAddButton == null) {
        break missingId;
      }

      id = R.id.manage_custom_fares_recycler_view;
      RecyclerView manageCustomFaresRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (manageCustomFaresRecyclerView == null) {
        break missingId;
      }

      return new FragmentManageCustomFaresBinding((ConstraintLayout) rootView,
          manageCustomFaresAddButton, manageCustomFaresRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
