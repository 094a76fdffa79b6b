/*
 * Binds the loading_list_item layout, a FrameLayout root holding one CircularProgressIndicator, so
 * code that uses the row can reach the indicator directly. inflate builds the layout and passes
 * its root to bind. bind returns a binding only when the indicator is found below the root;
 * otherwise it throws a NullPointerException naming loading_list_item.
 */
package midanix.ridemeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import midanix.ridemeter.R;

public final class LoadingListItemBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CircularProgressIndicator loadingListItem;

  private LoadingListItemBinding(@NonNull FrameLayout rootView,
      @NonNull CircularProgressIndicator loadingListItem) {
    this.rootView = rootView;
    this.loadingListItem = loadingListItem;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoadingListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.loading_list_item, parent, false);
    // attachToParent true needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoadingListItemBinding bind(@NonNull View rootView) {
    // A missing required view breaks out to the exception below with its id.
    int id;
    missingId: {
      id = R.id.loading_list_item;
      // findChildViewById skips the root itself, so the loading_list_item id must sit on a child.
      // If only the FrameLayout root carried it, the lookup would return null and bind would
      // throw.
      CircularProgressIndicator loadingListItem = ViewBindings.findChildViewById(rootView, id);
      if (loadingListItem == null) {
        break missingId;
      }

      // The cast fails with a ClassCastException if the layout's root is not a FrameLayout.
      return new LoadingListItemBinding((FrameLayout) rootView, loadingListItem);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
