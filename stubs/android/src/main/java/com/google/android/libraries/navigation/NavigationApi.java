// A stand-in for the Google Navigation SDK's NavigationApi, which no registry serves here. It hands
// out the one Navigator of the process once the app holds a location permission, and otherwise
// reports LOCATION_PERMISSION_MISSING through the listener, on the main thread as the SDK does.
package com.google.android.libraries.navigation;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public final class NavigationApi {

  /** Error codes passed to {@link NavigatorListener#onError}. */
  public @interface ErrorCode {
    int NOT_AUTHORIZED = 1;
    int TERMS_NOT_ACCEPTED = 2;
    int NETWORK_ERROR = 3;
    int LOCATION_PERMISSION_MISSING = 4;
  }

  public interface NavigatorListener {
    void onNavigatorReady(Navigator navigator);

    void onError(@ErrorCode int errorCode);
  }

  private static Navigator navigator;

  private NavigationApi() {}

  /** The stand-in has no terms dialog, so there is nothing left to accept. */
  public static boolean areTermsAccepted(Application application) {
    return true;
  }

  public static void getNavigator(Activity activity, NavigatorListener listener) {
    boolean permitted =
        activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    Application application = activity.getApplication();
    new Handler(Looper.getMainLooper()).post(() -> {
      if (!permitted) {
        listener.onError(ErrorCode.LOCATION_PERMISSION_MISSING);
        return;
      }
      if (navigator == null) {
        navigator = new Navigator(application);
      }
      listener.onNavigatorReady(navigator);
    });
  }

  /** Called by {@link Navigator#cleanup()}: the next getNavigator makes a new one. */
  static void release(Navigator released) {
    if (navigator == released) {
      navigator = null;
    }
  }
}
