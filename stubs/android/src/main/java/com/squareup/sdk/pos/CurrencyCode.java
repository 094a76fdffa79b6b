// A stand-in for the Square Point of Sale SDK's CurrencyCode, which no registry serves here. It
// accepts exactly the ISO 4217 codes the platform knows; valueOf throws IllegalArgumentException
// for any other name, as an enum's valueOf does.
package com.squareup.sdk.pos;

import java.util.Currency;

public final class CurrencyCode {
  private final String code;

  private CurrencyCode(String code) {
    this.code = code;
  }

  public static CurrencyCode valueOf(String name) {
    return new CurrencyCode(Currency.getInstance(name).getCurrencyCode());
  }

  @Override
  public String toString() {
    return code;
  }
}
