// A stand-in for Fabric's Answers analytics (retired; no registry serves it here). There is no
// Answers service: logCustom writes the event to the Android log and nowhere else.
package com.crashlytics.android.answers;

import android.util.Log;

public final class Answers {
  private static final Answers INSTANCE = new Answers();

  private Answers() {}

  public static Answers getInstance() {
    return INSTANCE;
  }

  public void logCustom(CustomEvent event) {
    Log.i("Answers", event.toString());
  }
}
