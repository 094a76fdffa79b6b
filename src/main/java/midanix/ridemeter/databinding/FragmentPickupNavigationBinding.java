/*
 * Binds the fragment_pickup_navigation layout, a ConstraintLayout root holding a ComposeView and
 * the imported navigation library's NavigationView, to an object with typed references to both.
 * Creation runs through inflate, then bind, then the private constructor. bind throws a
 * NullPointerException naming the first missing id, so no instance exists with a null field.
 */
package midanix.ridemeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.libraries.navigation.NavigationView;

import midanix.ridemeter.R;

public final class FragmentPickupNavigationBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A ComposeView gets its content from Compose code via setContent rather than from the XML
   * layout; this binding only locates it.
   */
  @NonNull
  public final ComposeView dispatchComposeNotificationViewContainer;

  @NonNull
  public final NavigationView fragmentPickupNavigationView;

  private FragmentPickupNavigationBinding(@NonNull ConstraintLayout rootView,
      @NonNull ComposeView dispatchComposeNotificationViewContainer,
      @NonNull NavigationView fragmentPickupNavigationView) {
    this.rootView = rootView;
    this.dispatchComposeNotificationViewContainer = dispatchComposeNotificationViewContainer;
    this.fragmentPickupNavigationView = fragmentPickupNavigationView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPickupNavigationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_pickup_navigation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPickupNavigationBinding bind(@NonNull View rootView) {
    int id;
    // Looked up first, so when both views are missing the message names this one.
    missingId: {
      id = R.id.dispatch_compose_notification_view_container;
      ComposeView dispatchComposeNotificationViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (dispatchComposeNotificationViewContainer == null) {
        break missingId;
      }

      id = R.id.fragment_pickup_navigation_view;
      NavigationView fragmentPickupNavigationView = ViewBindings.findChildViewById(rootView, id);
      if (fragmentPickupNavigationView == null) {
        break missingId;
      }

      // Requires rootView to be a ConstraintLayout; any other root type throws a
      // ClassCastException at this cast.
      return new FragmentPickupNavigationBinding((ConstraintLayout) rootView,
          dispatchComposeNotificationViewContainer, fragmentPickupNavigationView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
