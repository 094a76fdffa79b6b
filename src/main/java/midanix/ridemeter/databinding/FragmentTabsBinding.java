/*
 * Binds the fragment_tabs layout, whose root must be a LinearLayout, to typed references for its
 * bottom navigation bar and its frame container. inflate builds the layout and passes the root to
 * bind. bind looks up both ids under the root and builds the binding only if both are found;
 * otherwise it throws a NullPointerException naming the first absent id.
 */
package midanix.ridemeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import midanix.ridemeter.R;

public final class FragmentTabsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BottomNavigationView fragmentTabsBottomBar;

  @NonNull
  public final FrameLayout fragmentTabsContainer;

  private FragmentTabsBinding(@NonNull LinearLayout rootView,
      @NonNull BottomNavigationView fragmentTabsBottomBar,
      @NonNull FrameLayout fragmentTabsContainer) {
    this.rootView = rootView;
    this.fragmentTabsBottomBar = fragmentTabsBottomBar;
    this.fragmentTabsContainer = fragmentTabsContainer;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTabsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so the inflated root itself is returned while parent still
    // supplies its layout params. Passing attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_tabs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTabsBinding bind(@NonNull View rootView) {
    // Any missing required view breaks out to the exception below with its id.
    int id;
    missingId: {
      // The bottom bar is checked before the container, so if both are missing, the message names
      // fragment_tabs_bottom_bar.
      id = R.id.fragment_tabs_bottom_bar;
      BottomNavigationView fragmentTabsBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (fragmentTabsBottomBar == null) {
        break missingId;
      }

      id = R.id.fragment_tabs_container;
      FrameLayout fragmentTabsContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentTabsContainer == null) {
        break missingId;
      }

      // The cast fails with a ClassCastException if the layout's root is not a LinearLayout.
      return new FragmentTabsBinding((LinearLayout) rootView, fragmentTabsBottomBar,
          fragmentTabsContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
