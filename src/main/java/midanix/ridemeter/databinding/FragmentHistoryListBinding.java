/*
 * Binds the fragment_history_list layout, made of a ConstraintLayout root, an AdView and a nested
 * binding for a subtree found by id. bind resolves the AdView first, then finds the subtree's top
 * view and delegates to RecyclerViewWithRefreshBinding.bind. The outer binding therefore holds
 * that nested object rather than a raw view.
 */
package midanix.ridemeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.ads.AdView;

import midanix.ridemeter.R;

public final class FragmentHistoryListBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AdView fragmentHistoryListBannerAdView;

  /**
   * Holds the nested binding built from the view under swipe_refresh_layout, not that view itself.
   */
  @NonNull
  public final RecyclerViewWithRefreshBinding swipeRefreshLayout;

  private FragmentHistoryListBinding(@NonNull ConstraintLayout rootView,
      @NonNull AdView fragmentHistoryListBannerAdView,
      @NonNull RecyclerViewWithRefreshBinding swipeRefreshLayout) {
    this.rootView = rootView;
    this.fragmentHistoryListBannerAdView = fragmentHistoryListBannerAdView;
    this.swipeRefreshLayout = swipeRefreshLayout;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHistoryListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_history_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHistoryListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.fragment_history_list_banner_ad_view;
      AdView fragmentHistoryListBannerAdView = ViewBindings.findChildViewById(rootView, id);
      if (fragmentHistoryListBannerAdView == null) {
        break missingId;
      }

      id = R.id.swipe_refresh_layout;
      // Looked up as a plain View, because its concrete type matters only to the nested bind it is
      // passed to.
      View swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }
      // Only the subtree's top view is checked in this method. Whatever the nested bind requires
      // of the subtree is left to it, and the throw below covers only the two ids looked up here.
      RecyclerViewWithRefreshBinding binding_swipeRefreshLayout = RecyclerViewWithRefreshBinding.bind(swipeRefreshLayout);

      return new FragmentHistoryListBinding((ConstraintLayout) rootView,
          fragmentHistoryListBannerAdView, binding_swipeRefreshLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
