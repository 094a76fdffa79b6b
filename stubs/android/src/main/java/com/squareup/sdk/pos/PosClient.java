// A stand-in for the Square Point of Sale SDK's PosClient, which no registry serves here. It turns
// a ChargeRequest into the intent that opens the Square Point of Sale app; where that app is not
// installed, starting the intent throws ActivityNotFoundException, which the app's code handles.
package com.squareup.sdk.pos;

import android.content.Intent;

public final class PosClient {
  static final String ACTION_CHARGE = "com.squareup.pos.action.CHARGE";
  static final String SQUARE_PACKAGE = "com.squareup";

  private final String applicationId;

  PosClient(String applicationId) {
    this.applicationId = applicationId;
  }

  public Intent createChargeIntent(ChargeRequest request) {
    return new Intent(ACTION_CHARGE)
        .setPackage(SQUARE_PACKAGE)
        .putExtra("com.squareup.pos.CLIENT_ID", applicationId)
        .putExtra("com.squareup.pos.TOTAL_AMOUNT", request.totalAmount)
        .putExtra("com.squareup.pos.CURRENCY_CODE", request.currencyCode.toString());
  }
}
