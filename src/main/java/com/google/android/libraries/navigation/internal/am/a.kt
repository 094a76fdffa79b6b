/*
 * Holds two m states: b starts false and is exposed through a(), and c starts from a new al.a
 * value, which is handed to the transition logger during construction.
 */
package com.google.android.libraries.navigation.internal.am

import com.google.android.libraries.navigation.internal.ao.b
import com.google.android.libraries.navigation.internal.og.j
import com.google.android.libraries.navigation.internal.og.m
import java.io.PrintWriter
import kotlinx.coroutines.flow.MutableStateFlow

internal class a(
  private val transitionLogger: b
) : com.google.android.libraries.navigation.internal.nu.a {

  private val b: m = m(false)
  private val c: m

  init {
    m(false)
    m(false)
    m(false)
    c = m(com.google.android.libraries.navigation.internal.al.a())
    MutableStateFlow(false)
    MutableStateFlow(false)
    MutableStateFlow(false)
    MutableStateFlow(false)
    // requireNotNull throws IllegalArgumentException when c.a.b() returns null, aborting
    // construction.
    transitionLogger.a(requireNotNull(c.a.b()))
  }

  fun a(): j = b.a

  override fun aH(prefix: String?, writer: PrintWriter?) {
    throw NullPointerException()
  }

}
