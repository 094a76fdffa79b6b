// A stand-in for the Google Navigation SDK's NavigationView, which no registry serves here. It is
// an empty FrameLayout: there is no map renderer, so the lifecycle calls have nothing to forward
// to and getMapAsync never hands out a map.
package com.google.android.libraries.navigation;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import com.google.android.gms.maps.OnMapReadyCallback;

public class NavigationView extends FrameLayout {

  public NavigationView(Context context) {
    super(context);
  }

  public NavigationView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void onCreate(Bundle savedInstanceState) {}

  public void onStart() {}

  public void onResume() {}

  public void onPause() {}

  public void onStop() {}

  public void onDestroy() {}

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  public void onSaveInstanceState(Bundle outState) {}

  public void getMapAsync(OnMapReadyCallback callback) {}
}
