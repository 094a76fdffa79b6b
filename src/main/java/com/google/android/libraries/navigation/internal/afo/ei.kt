/*
 * Wraps an ed builder, forwarding elements to its e and building an eg through u.
 */
package com.google.android.libraries.navigation.internal.afo

import com.google.android.libraries.navigation.internal.agv.a
import java.util.Collections

internal class ei(private val b: ed) {

  companion object {
    @JvmField val a = eh()
  }

  /**
   * Returns a read-only view of the builder's current message's c list.
   */
  fun b(): a =
    com.google.android.libraries.navigation.internal.agv.a(
      Collections.unmodifiableList((b.b_2 as eg).c)
    )

  @PublishedApi
  internal fun a(): eg = b.u() as eg

  fun a.addElement(value: ec) {
    this@ei.b.e(value)
  }

}
