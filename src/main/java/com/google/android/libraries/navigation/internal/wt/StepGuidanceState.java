/*
 * Holds one immutable guidance state of eight values, set once in the constructor and read back
 * through the single-letter accessors that override g. Two states are compared, hashed and printed
 * field by field.
 */
package com.google.android.libraries.navigation.internal.wt;

/**
 * Immutable value implementation of {@link g}.
 */
public final class StepGuidanceState extends g {

  public final i source;

  public final boolean muted;

  public final boolean onRoute;

  public final boolean reroute;

  public final m unit;

  public final int distance;

  public final boolean arrived;

  public final e spec;

  public StepGuidanceState(i source, boolean muted, boolean onRoute,
                           boolean reroute, m unit, int distance,
                           boolean arrived, e spec) {
    this.source = source;
    this.muted = muted;
    this.onRoute = onRoute;
    this.reroute = reroute;
    this.unit = unit;
    this.distance = distance;
    this.arrived = arrived;
    this.spec = spec;
  }

  /**
   * The accessor letters do not follow field order: a is distance, b spec, d source, e unit, f
   * reroute, g onRoute, h muted, i arrived, and equals relies on the same mapping.
   */
  @Override
  public int a() {
    return this.distance;
  }

  @Override
  public e b() {
    return this.spec;
  }

  @Override
  public i d() {
    return this.source;
  }

  @Override
  public m e() {
    return this.unit;
  }

  @Override
  public boolean f() {
    return this.reroute;
  }

  @Override
  public boolean g() {
    return this.onRoute;
  }

  @Override
  public boolean h() {
    return this.muted;
  }

  @Override
  public boolean i() {
    return this.arrived;
  }

  @Override
  public boolean equals(Object object) {
    if (object == this) {
      return true;
    }
    // Accepts any g, not only this class, and compares through the other object's accessors, so
    // another implementation holding the same eight values is equal.
    if (object instanceof g) {
      g that = (g) object;
      return this.source.equals(that.d())
              && this.muted == that.h()
              && this.onRoute == that.g()
              && this.reroute == that.f()
              && this.unit.equals(that.e())
              && this.distance == that.a()
              && this.arrived == that.i()
              && this.spec.equals(that.b());
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Starts from source's hash XOR 1000003, then for each later field multiplies by 1000003 and
    // XORs its hash; booleans give 1231 for true and 1237 for false, as Boolean.hashCode does.
    return (((((((this.source.hashCode() ^ 1000003) * 1000003
            ^ (true != this.muted ? 1237 : 1231)) * 1000003
            ^ (true != this.onRoute ? 1237 : 1231)) * 1000003
            ^ (true != this.reroute ? 1237 : 1231)) * 1000003
            ^ this.unit.hashCode()) * 1000003
            ^ this.distance) * 1000003
            ^ (true != this.arrived ? 1237 : 1231)) * 1000003
            ^ this.spec.hashCode();
  }

  @Override
  public String toString() {
    // Prints the values in constructor order without names; for example, distance 120 with only
    // onRoute true gives {source, false, true, false, unit, 120, false, spec}.
    e valueL = this.spec;
    m valueK = this.unit;
    String valueJ = String.valueOf(this.source);
    String valueI = String.valueOf(valueK);
    String valueP = String.valueOf(valueL);
    String valueO = this.muted ?
            "true" :
            "false";
    String valueN = this.onRoute ?
            "true" :
            "false";
    String valueM = this.reroute ?
            "true" :
            "false";
    return "{" + valueJ + ", " + valueO + ", " + valueN + ", " + valueM + ", " + valueI + ", " + this.distance + ", " + (this.arrived ?
            "true" :
            "false") + ", " + valueP + "}";
  }
}
