// A stand-in for the Square Point of Sale SDK's PosSdk, which no registry serves here: it makes the
// PosClient that the trip options view model holds (its posClient) for the Square application id.
package com.squareup.sdk.pos;

import android.content.Context;

public final class PosSdk {
  private PosSdk() {}

  public static PosClient createClient(Context context, String applicationId) {
    return new PosClient(applicationId);
  }
}
