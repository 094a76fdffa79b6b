// A stand-in for the Google Navigation SDK's SupportNavigationFragment, which no registry serves
// here. It is an empty Fragment: there is no map renderer, so getMapAsync never hands out a map
// and showRouteOverview has nothing to move.
package com.google.android.libraries.navigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.fragment.app.Fragment;
import com.google.android.gms.maps.OnMapReadyCallback;

public class SupportNavigationFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return new FrameLayout(requireContext());
  }

  public void getMapAsync(OnMapReadyCallback callback) {}

  public void showRouteOverview() {}
}
