/*
 * Binds the fragment's bottom navigation bar field to the view with the matching id and clears it
 * on unbind; findRequiredViewAsType throws when that view is missing or is not a
 * BottomNavigationView.
 */
package midanix.ridemeter.tabs;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import midanix.ridemeter.R;

public class TabsFragment_ViewBinding implements Unbinder {
  private TabsFragment target;

  public TabsFragment_ViewBinding(TabsFragment target, View source) {
    this.target = target;

    target.mBottomBar = Utils.findRequiredViewAsType(source, R.id.fragment_tabs_bottom_bar, "field 'mBottomBar'", BottomNavigationView.class);
  }

  @Override
  public void unbind() {
    TabsFragment target = this.target;
    // Throws on a second unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBottomBar = null;
  }
}
