// A stand-in for the Square Point of Sale SDK's ChargeRequest, which no registry serves here: the
// amount in the currency's minor units and its currency, as the builder was given them.
package com.squareup.sdk.pos;

public final class ChargeRequest {
  public final int totalAmount;
  public final CurrencyCode currencyCode;

  private ChargeRequest(int totalAmount, CurrencyCode currencyCode) {
    this.totalAmount = totalAmount;
    this.currencyCode = currencyCode;
  }

  public static final class Builder {
    private final int totalAmount;
    private final CurrencyCode currencyCode;

    public Builder(int totalAmount, CurrencyCode currencyCode) {
      if (totalAmount < 0) {
        throw new IllegalArgumentException("totalAmount must not be negative: " + totalAmount);
      }
      this.totalAmount = totalAmount;
      this.currencyCode = currencyCode;
    }

    public ChargeRequest build() {
      return new ChargeRequest(totalAmount, currencyCode);
    }
  }
}
