/*
 * Declares an empty public class with no fields or methods.
 */
package com.google.android.gms.internal.transportation_driver;

public final class zzaid {
}
